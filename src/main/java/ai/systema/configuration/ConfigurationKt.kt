package ai.systema.configuration

import ai.systema.configuration.internal.ConfigurationImpl
import ai.systema.connection.internal.hosts
import ai.systema.enums.EndpointType
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.Url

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
