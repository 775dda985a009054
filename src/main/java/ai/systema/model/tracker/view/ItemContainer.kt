/*
 * Holds recommended product entries with their result id, serialized under the keys Products and
 * ResultId.
 */
package ai.systema.model.tracker.view

import ai.systema.constants.SystemaKeys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemContainer (
    @SerialName("Products")
    val recItems: List<Map<String, String>>,
    @SerialName("ResultId")
    val resultId: String
)

/**
 * Each entry built here holds just one key, the rec id.
 */
fun prepContainerItem(recId: String): Map<String, String> {
    return mapOf(
        SystemaKeys.TrackerRecId to recId
    )
}
