/*
 * Holds a search response decoded with kotlinx.serialization, mapping its JSON keys to properties
 * for products, counts, raw JSON facets and pagination data.
 */
package ai.systema.model.response

import ai.systema.model.index.Product
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only facets has a default, so it becomes an empty map when its key is missing but null when the
 * JSON sends null.
 */
@Serializable
data class SmartSearchResponse(
    @SerialName("results")
    val results: List<Product>,
    @SerialName("size")
    val size: Int,
    @SerialName("total")
    val total: Int,
    @SerialName("facets")
    val facets: Map<String, JsonElement>? = emptyMap(),
    @SerialName("time")
    val time: String,
    @SerialName("pagination_timestamp")
    val paginationTimestamp: Long,
    @SerialName("result_id")
    val resultId: String
)
