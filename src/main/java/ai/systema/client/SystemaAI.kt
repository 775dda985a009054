/*
 * Defines one client type that joins configuration, credentials and the tracking, recommending,
 * search, suggest and user-management interfaces, plus a factory that assembles it. The factory
 * turns raw strings into credentials and wraps them with the log level, key-value store and device
 * manager in a configuration. It then builds one connector from that configuration and hands the
 * connector and the meta map to the implementation.
 */
package ai.systema.client

import ai.systema.client.internal.SystemaImpl
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.SystemaKVStore
import ai.systema.connection.internal.Connector
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.helper.toAPIKey
import ai.systema.helper.toClientID
import io.ktor.http.Url

interface SystemaAI
    : Configuration, Credentials,
    Tracker,
    Recommender,
    SmartSearch,
    SmartSuggest,
    SystemaUserManager
{
    val meta: Map<String, Any>
    suspend fun initialize()
}

fun SystemaAI(
    clientID: String,
    apiKey: String = "NOT_REQUIRED_YET",
    environment: EnvironmentType = EnvironmentType.DEV,
    logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
    proxyUrls: Map<EndpointType, String> = mapOf(),
    meta: Map<String, Any> = mapOf(),
    kvStore: SystemaKVStore,
    deviceManager: SystemaDeviceManager
) : SystemaAI {
    val credentials = Credentials(
        clientID.toClientID(),
        apiKey.toAPIKey(),
        environment,
        proxyUrls.mapValues { Url(it.value) }
    )
    val configuration = Configuration(
        credentials = credentials,
        logLevel = logLevel,
        kvStore = kvStore,
        deviceManager = deviceManager
    )
    val connector = Connector(configuration)
    return SystemaImpl(connector, meta)
}
