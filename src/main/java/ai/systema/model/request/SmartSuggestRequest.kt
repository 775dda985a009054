/*
 * Holds a required query string plus optional environment, user and JSON metadata, serializable
 * with kotlinx.serialization.
 */
package ai.systema.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The user property maps to the JSON key user_id, and every property except query defaults to
 * null.
 */
@Serializable
data class SmartSuggestRequest(
    /** Optional environment. */
    var environment: String? = null,
    @SerialName("user_id")
    var user: RequestUser? = null,
    val query: String,
    /** Optional key/value pairs. */
    val meta: Map<String, JsonElement>? = null,
)
