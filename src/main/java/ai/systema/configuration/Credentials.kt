/*
 * Declares the client ID, API key, environment and per-endpoint proxy URLs. Its factory wraps them
 * in CredentialsImpl, defaulting to the DEV environment and no proxies.
 */
package ai.systema.configuration

import ai.systema.configuration.internal.CredentialsImpl
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID
import io.ktor.http.Url

interface Credentials {

    val clientID: SystemaClientID
    val apiKey: SystemaAPIKey
    val environment: EnvironmentType
    /**
     * Values are nullable, so an endpoint may be listed with no proxy URL.
     */
    val proxyUrls: Map<EndpointType,Url?>

}

fun Credentials(
    clientID: SystemaClientID,
    apiKey: SystemaAPIKey,
    environment: EnvironmentType = EnvironmentType.DEV,
    proxyUrls: Map<EndpointType, Url?> = emptyMap()
): Credentials = CredentialsImpl(clientID,apiKey, environment,proxyUrls)
