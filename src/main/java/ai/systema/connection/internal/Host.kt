package ai.systema.connection.internal

import ai.systema.configuration.Credentials
import ai.systema.enums.EndpointType
import io.ktor.http.Url

/**
 * Returns a map of endpoint types to their corresponding host URLs.
 */
internal val Credentials.hosts: Map<EndpointType, Url>
    get() = mapOf(
        EndpointType.DynamicConfig to dynamicConfigHost,
        EndpointType.Recommend to recommendHost,
        EndpointType.Search to searchHost,
        EndpointType.Tracker to trackerHost
    )

/**
 * Returns the host URL for the dynamic configuration endpoint.
 */
internal val Credentials.dynamicConfigHost: Url
    // A proxy URL for an endpoint always wins over the default host. The dynamic config
    // default depends on neither clientID nor environment.
    get() = proxyUrls[EndpointType.DynamicConfig] ?: Url("https://discover.systema.cloud")

/**
 * Returns the host URL for the tracker endpoint.
 */
internal val Credentials.trackerHost: Url
    get() = proxyUrls[EndpointType.Tracker] ?: Url("https://tracker.${clientID}.${environment.value}.systema.cloud")

/**
 * Returns the host URL for the search endpoint.
 */
internal val Credentials.searchHost: Url
    get() = proxyUrls[EndpointType.Search] ?: Url("https://search.${clientID}.${environment.value}.systema.cloud")

/**
 * Returns the host URL for the recommendation endpoint.
 */
internal val Credentials.recommendHost: Url
    get() = proxyUrls[EndpointType.Recommend] ?: Url("https://recommend.${clientID}.${environment.value}.systema.cloud")
