/*
 * Declares the client configuration contract and a factory that builds a ConfigurationImpl from
 * credentials, log level, hosts, an optional engine, a key-value store and a device manager.
 */
package ai.systema.configuration

import ai.systema.configuration.internal.ConfigurationImpl
import ai.systema.connection.internal.hosts
import ai.systema.enums.EndpointType
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.Url

interface Configuration {

    val credentials: Credentials
    val logLevel: SystemaLogLevel
    /**
     * Null is the factory's default.
     */
    val engine: HttpClientEngine?
    val hosts: Map<EndpointType, Url>
    /**
     * The factory takes no HttpClient, so this value comes from ConfigurationImpl.
     */
    val httpClient: HttpClient
    val kvStore: SystemaKVStore
    val deviceManager: SystemaDeviceManager
}

/**
 * hosts defaults to credentials.hosts, so it follows the credentials given first. kvStore and
 * deviceManager have no defaults and must be supplied.
 */
fun Configuration(
    credentials: Credentials,
    logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
    hosts: Map<EndpointType, Url> = credentials.hosts,
    engine: HttpClientEngine? = null,
    kvStore: SystemaKVStore,
    deviceManager: SystemaDeviceManager
): Configuration = ConfigurationImpl(credentials,logLevel,hosts,engine,kvStore,deviceManager)
