package ai.systema.connection

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.JsonObject

/**
 * Provides optional configuration for API requests.
 *
 * This class allows customizing headers, URL parameters, and the body of a request.
 */
public class RequestOptions {

    /**
     * Map for storing HTTP headers.
     *
     * Default headers are set for `Content-Type: application/json` and `Accept: application/json`.
     */
    public val headers: MutableMap<String, Any> = mutableMapOf(
        HttpHeaders.ContentType to ContentType.Application.Json,
        HttpHeaders.Accept to ContentType.Application.Json
    )

    /**
     * Map for storing URL parameters.
     */
    public val urlParameters: MutableMap<String, Any> = mutableMapOf()

    /**
     * Holds the request body as a `JsonObject`.
     */
    public var body: JsonObject? = null

    /**
     * Adds a URL parameter to the request.
     *
     * If the value is not null, it will be added to the [urlParameters] map.
     *
     * @param key The parameter key.
     * @param value The parameter value.
     */
    public fun parameter(key: String, value: Any?) {
        // A null value is ignored rather than clearing the key, so an existing parameter can only
        // be dropped through urlParameters directly.
        if (value != null) urlParameters[key] = value
    }

    /**
     * Adds a header to the request.
     *
     * If the value is not null, it will be added to the [headers] map.
     *
     * @param key The header key.
     * @param value The header value.
     */
    public fun header(key: String, value: Any?) {
        // Keys match exactly, so "content-type" adds a second entry beside the default
        // Content-Type instead of replacing it; use HttpHeaders names to override.
        if (value != null) headers[key] = value
    }
}
