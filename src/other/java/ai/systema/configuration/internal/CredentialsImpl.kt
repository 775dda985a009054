/*
 * Holds the client ID, API key, environment and optional per-endpoint proxy URLs as read-only
 * Credentials.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.Credentials
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID
import io.ktor.http.Url

/**
 * proxyUrls defaults to an empty map when no endpoint overrides are given.
 */
class CredentialsImpl(override val clientID: SystemaClientID,
                      override val apiKey: SystemaAPIKey,
                      override val environment: EnvironmentType,
                      override val proxyUrls: Map<EndpointType, Url> = mapOf()
): Credentials
