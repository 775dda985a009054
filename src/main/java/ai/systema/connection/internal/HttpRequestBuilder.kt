/*
 * Puts Systema credentials, the fingerprint and caller RequestOptions onto an outgoing Ktor
 * request. setCredentials splits Credentials across three header setters, and each one skips its
 * header when its value is null. setRequestOptions adds the caller's headers, query parameters and
 * optional JSON body on top of whatever the SDK already set. The tests check the headers
 * X-Systema-Client-Id, X-Api-Key, X-Systema-Environment and X-Systema-Fingerprint.
 */
package ai.systema.connection.internal

import ai.systema.configuration.Credentials
import ai.systema.connection.RequestOptions
import ai.systema.constants.SystemaKeys
import ai.systema.enums.EnvironmentType
import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody

/**
 * Sets all relevant Systema credentials (Client ID, API Key, and Environment) as headers on the request.
 *
 * @param credentials The [Credentials] object containing the necessary authentication information. If null, no headers are added.
 */
internal fun HttpRequestBuilder.setCredentials(credentials: Credentials?) {
    // Each value is checked on its own, so a missing one drops only its header; null credentials
    // add none.
    setClientId(credentials?.clientID)
    // The three calls only set the order of the headers, not which ones are sent.
    setApiKey(credentials?.apiKey)
    setEnvironment(credentials?.environment)
}

/**
 * Adds the `X-Systema-Client-Id` header to the request if a Client ID is provided.
 *
 * @param clientID The [SystemaClientID] to set in the header. If null, the header is not added.
 */
internal fun HttpRequestBuilder.setClientId(clientID: SystemaClientID?) {
    // Ktor's header skips null values, so no header with an empty or "null" value is sent.
    header(SystemaKeys.SystemaClientID, clientID?.basic)
}

/**
 * Adds the `X-Api-Key` header to the request if an API Key is provided.
 *
 * @param apiKey The [SystemaAPIKey] to set in the header. If null, the header is not added.
 */
internal fun HttpRequestBuilder.setApiKey(apiKey: SystemaAPIKey?) {
    // Sends apiKey.basic; a null key leaves the header off, as with the client id.
    header(SystemaKeys.SystemaAPIKey, apiKey?.basic)
}

/**
 * Adds the `X-Systema-Environment` header to the request if an environment is specified.
 *
 * @param env The [EnvironmentType] to set in the header. If null, the header is not added.
 */
internal fun HttpRequestBuilder.setEnvironment(env: EnvironmentType?) {
    // The lowercase value, for example "dev" for DEV, is sent rather than the enum name.
    header(SystemaKeys.SystemaEnvironment, env?.value)
}

/**
 * Adds the `X-Systema-Fingerprint` header to the request.
 *
 * @param fid The fingerprint ID string to set in the header.
 */
internal fun HttpRequestBuilder.setFingerprint(fid: String) {
    // Unlike the credential setters, this takes a non-null id, so every call adds the header.
    header(SystemaKeys.SystemaFingerprint, fid)
}


/**
 * Applies the given [RequestOptions] to the HTTP request.
 *
 * This includes adding custom headers, URL parameters, and setting the request body if provided.
 *
 * @param requestOptions Optional [RequestOptions] object containing headers, URL parameters, and body to be applied to the request.
 */
internal fun HttpRequestBuilder.setRequestOptions(
    requestOptions: RequestOptions?
) {
    // Headers are appended, not set, so a name already on the request gets a second value rather
    // than being replaced.
    requestOptions?.headers?.forEach { (key, value) -> header(key, value) }
    // Parameters are also appended and sent as their string form.
    requestOptions?.urlParameters?.forEach { (key, value) -> parameter(key, value) }
    // A null body leaves any body already on the builder unchanged. A set JsonObject is encoded by
    // ContentNegotiation under the JSON Content-Type.
    requestOptions?.body?.let { setBody(it) }
}
