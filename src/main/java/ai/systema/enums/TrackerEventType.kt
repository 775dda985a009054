/*
 * Lists every tracker event kind: container impressions, clicks, page views, and cart, wishlist
 * and purchase changes.
 */
package ai.systema.enums

import kotlinx.serialization.Serializable

/**
 * The `Type` of a tracker event, sent as the constant's name.
 */
@Serializable
enum class TrackerEventType {
    ContainerShown,
    ItemClicked,
    PageView,
    AddToCart,
    RemoveFromCart,
    Purchase,
    AddToWishlist,
    RemoveFromWishlist
}
