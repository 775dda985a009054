/*
 * Holds an optional search request payload whose start, size, language and facet size have
 * defaults, and which is serialized as JSON with snake_case keys for the facet size and display
 * variants.
 */
package ai.systema.model.config

import ai.systema.constants.LanguagesISO6392
import ai.systema.model.request.Filter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property is nullable, so a caller can pass null explicitly; the defaults (size 10, start
 * 0, English, facet size 10) apply only when an argument is left out.
 */
@Serializable
data class PayloadTemplate(
    val query: List<String>? = null,
    val filter: Filter? = null,
    val exclusion: Filter? = null,
    val size: Int? = 10,
    val language: String? = LanguagesISO6392.English,
    val start: Int? = 0,
    @SerialName("facets_size") val facetSize: Int? = 10,
    val facets: List<String>? = null,
    val score: String? = null,
    val display: List<String>? = null,
    @SerialName("display_variants") val displayVariants: List<String>? = null,
    val meta: Map<String, JsonElement>? = null
)
