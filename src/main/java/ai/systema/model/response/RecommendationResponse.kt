/*
 * Models a recommendation reply decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package ai.systema.model.response

import ai.systema.model.index.Product
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only total has a default, so it alone may be missing from the JSON; any other absent key fails
 * decoding.
 */
@Serializable
data class RecommendationResponse(
    @SerialName("results") val results: List<Product>,
    @SerialName("size") val size: Int,
    @SerialName("total") val total: Int? = null,
    @SerialName("pagination_timestamp") val paginationTimestamp: Long,
    @SerialName("time") val time: String,
    @SerialName("result_id") val resultId: String,
)
