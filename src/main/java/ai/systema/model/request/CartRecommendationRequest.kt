/*
 * Holds the JSON body of a cart recommendation request; kotlinx serialization maps each property
 * to a key, renaming user, pagination timestamp and display variants to snake_case keys.
 */
package ai.systema.model.request

import ai.systema.constants.LanguagesISO6392
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Paging defaults to size 10 from start 0 and language defaults to English; environment and user
 * are var, so they can be set after construction.
 */
@Serializable
data class CartRecommendationRequest(
    var environment: String? = null,
    @SerialName("user_id") var user: RequestUser? = null,
    val id: List<String>? = null,
    val category: List<String>? = null,
    val size: Int? = 10,
    val start: Int? = 0,
    val filter: Filter? = null,
    val exclusion: Filter? = null,
    @SerialName("pagination_timestamp") val paginationTimestamp: Long? = null,
    val language: String? = LanguagesISO6392.English,
    val display: List<String>? = null,
    @SerialName("display_variants") val displayVariants: List<String>? = null,
    val meta: Map<String, JsonElement>? = null
)
