/*
 * Holds one item identifier, serialized under the key "item-id" by kotlinx.serialization.
 */
package ai.systema.model.tracker.wishlist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistItem(
    @SerialName("item-id")
    val itemId: String
)
