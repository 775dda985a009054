/*
 * Holds a search request's query items, filter and exclusion, paging, facet and scoring settings
 * as a kotlinx-serializable data class, with the user field encoded as user_id and facetSize as
 * facets_size.
 */
package ai.systema.model.request

import ai.systema.constants.LanguagesISO6392
import ai.systema.enums.ScoreType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Environment and user are var, so they can be assigned after construction; start defaults to 0,
 * size and facetSize to 10.
 */
@Serializable
data class SmartSearchRequest (
    var environment: String? = null,
    @SerialName("user_id")
    var user: RequestUser? = null,
    val query: List<QueryItem>? = null,
    val filter: Filter? = null,
    val exclusion: Filter? = null,
    val size: Int? = 10,
    val language: String? = LanguagesISO6392.English,
    val start: Int? = 0,
    @SerialName("facets_size")
    val facetSize: Int? = 10,
    val facets: List<String>? = null,
    val score: String? = ScoreType.Relevance.value,
    val meta: Map<String, JsonElement>? = null)
