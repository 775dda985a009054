/*
 * Used as the key of proxyUrls, so each service can be redirected to its own URL.
 */
package ai.systema.enums

/**
 * The backend services the SDK talks to; each has its own host (see `Credentials.hosts`).
 */
enum class EndpointType {
    DynamicConfig,
    Recommend,
    Search,
    Tracker
}
