/*
 * Describes the JSON body of a recommendation request, mapping each Kotlin property to a
 * snake_case key through kotlinx.serialization.
 */
package ai.systema.model.request

import ai.systema.constants.LanguagesISO6392
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only environment and user are var, so they can be set after the request is built. The
 * RequestUser object is written under the "user_id" key. When omitted, size is 10, start is 0 and
 * language is the English constant.
 */
@Serializable
data class RecommendationRequest(
    @SerialName("environment") var environment: String? = null,
    @SerialName("user_id") var user: RequestUser? = null,
    @SerialName("id") val id: String? = null,
    @SerialName("category") val category: List<String>? = null,
    @SerialName("size") val size: Int? = 10,
    @SerialName("start") val start: Int? = 0,
    @SerialName("filter") val filter: Filter? = null,
    @SerialName("exclusion") val exclusion: Filter? = null,
    @SerialName("pagination_timestamp") val paginationTimestamp: Long? = null,
    @SerialName("language") val language: String? = LanguagesISO6392.English,
    @SerialName("display") val display: List<String>? = null,
    @SerialName("display_variants") val displayVariants: List<String>? = null,
    @SerialName("meta") val meta: Map<String, JsonElement>? = null
)
