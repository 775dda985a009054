/*
 * Holds one wishlist tracking event as a serializable data class, with each property written under
 * the capitalised JSON key named in its SerialName. The init block checks the event type, product
 * id and URL whenever an instance is built, including when one is decoded.
 */
package ai.systema.model.tracker.wishlist

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistItemAcquiredEvent (
    @SerialName("ClientId")
    val clientId: String,

    @SerialName("Environment")
    val environment: String,

    @SerialName("Fingerprint")
    val fingerprint: String,

    @SerialName("SessionId")
    val sessionId: String,

    @SerialName("UserAgent")
    val userAgent: String,

    @SerialName("UserName")
    val userName: String?,

    @SerialName("Sequence")
    val sequence: Int,

    @SerialName("Type")
    val type: TrackerEventType,

    @SerialName("ProductId")
    val productId: String,

    @SerialName("Referer")
    val referrer: String?,

    @SerialName("Url")
    val url: String,

    @SerialName("EventDate")
    val eventDate: TrackEventDate,

    @SerialName("Items")
    val items: List<WishlistItem>,

    @SerialName("Version")
    val version: String
) {
    init {
        // A failed require throws IllegalArgumentException, so no instance with any other type can
        // exist.
        require(type == TrackerEventType.AddToWishlist) {
            "Invalid \"Type\". Expecting \"AddToWishlist\""
        }
        // isNotBlank rejects both empty and whitespace-only values such as "  ".
        require(productId.isNotBlank()) {
            "Invalid \"ProductId\". Cannot be blank."
        }
        require(url.isNotBlank()) {
            "Invalid \"Url\". Cannot be blank."
        }
    }
}
