package ai.systema.configuration

import ai.systema.configuration.internal.CredentialsImpl
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID
import io.ktor.http.Url

/**
 * Creates the credentials for the Systema SDK.
 *
 * The credentials hold the client identification, API key and environment settings.
 *
 * @param clientID The unique client identification string for the Systema API client.
 * @param apiKey The API key used for authentication.
 * @param environment The environment type for API requests. Defaults to [EnvironmentType.DEV].
 * @param proxyUrls Proxy URLs per endpoint type. Defaults to an empty map.
 */
@Suppress("FunctionName")
fun Credentials(
    clientID: SystemaClientID,
    apiKey: SystemaAPIKey,
    environment: EnvironmentType = EnvironmentType.DEV,
    proxyUrls: Map<EndpointType, Url> = mapOf()
): Credentials {
    // The factory returns the Credentials interface, so callers never depend on CredentialsImpl.
    // proxyUrls is passed through unchanged, and an endpoint type with no entry simply has no
    // proxy URL.
    return CredentialsImpl(
        clientID = clientID,
        apiKey = apiKey,
        environment = environment,
        proxyUrls = proxyUrls
    )
}
