/*
 * Pairs an item id with its type, serialized under the JSON keys "id" and "type".
 */
package ai.systema.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueryItem(
    @SerialName("id")
    val id: String,
    @SerialName("type")
    val type: String,
)
