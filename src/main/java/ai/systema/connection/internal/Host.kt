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
    get() {
        // A proxy URL for an endpoint always wins over the default host. The dynamic config
        // default depends on neither clientID nor environment.
        var url = proxyUrls[EndpointType.DynamicConfig]
        if (url == null) url = Url("https://discover.systema.cloud")
        return url
    }

/**
 * Returns the host URL for the tracker endpoint.
 */
internal val Credentials.trackerHost: Url
    get() {
        var url = proxyUrls[EndpointType.Tracker]
        if (url == null) url = Url("https://tracker.${clientID}.${environment.value}.systema.cloud")
        return url
    }

/**
 * Returns the host URL for the search endpoint.
 */
internal val Credentials.searchHost: Url
    get() {
        var url = proxyUrls[EndpointType.Search]
        if (url == null) url = Url("https://search.${clientID}.${environment.value}.systema.cloud")
        return url
    }

/**
 * Returns the host URL for the recommendation endpoint.
 */
internal val Credentials.recommendHost: Url
    get() {
        var url = proxyUrls[EndpointType.Recommend]
        if (url == null) url = Url("https://recommend.${clientID}.${environment.value}.systema.cloud")
        return url
    }
