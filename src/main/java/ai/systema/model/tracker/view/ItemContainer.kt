package ai.systema.model.tracker.view

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are capitalized "Products" and "ResultId"; each product is a plain string-to-string
 * map.
 */
@Serializable
data class ItemContainer (
    @SerialName("Products")
    val recItems: List<Map<String, String>>,
    @SerialName("ResultId")
    val resultId: String
)
