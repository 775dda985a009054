/*
 * Stores the configuration values passed at construction and exposes them through Configuration.
 * It builds the HTTP client once, when the instance is created.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.SystemaKVStore
import ai.systema.configuration.internal.extension.prepareHttpClient
import ai.systema.enums.EndpointType
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.Url

class ConfigurationImpl(
    override val credentials: Credentials,
    override val logLevel: SystemaLogLevel,
    override val hosts: Map<EndpointType, Url>,
    override val engine: HttpClientEngine?,
    override val kvStore: SystemaKVStore,
    override val deviceManager: SystemaDeviceManager
): Configuration {
    /**
     * Built eagerly from the log level and device manager, so every read of this property returns
     * the same client instance.
     */
    override val httpClient: HttpClient =
        prepareHttpClient(logLevel, deviceManager)
}
