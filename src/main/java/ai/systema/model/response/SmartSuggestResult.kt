/*
 * Carries the four suggestion lists that sit inside a smart-suggest reply's results object.
 */
package ai.systema.model.response

import ai.systema.model.index.Product
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No list has a default, so JSON lacking any key fails to decode rather than giving an empty list.
 */
@Serializable
data class SmartSuggestResult(
    @SerialName("terms")
    val terms: List<String>,
    @SerialName("did_you_mean")
    val didYouMean: List<String>,
    @SerialName("categories")
    val categories: List<String>,
    @SerialName("products")
    val products: List<Product>,
)
