/*
 * Holds a serializable tracker payload for an item removed from a cart, writing each property
 * under a capitalized JSON key and rejecting inconsistent values as soon as an instance is built.
 */
package ai.systema.model.tracker.cart

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so every key must be present when decoding; only UserName and Referer
 * may be null.
 */
@Serializable
data class CartItemRelinquishedEvent(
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

    @SerialName("Item")
    val item: CartItem,

    @SerialName("Version")
    val version: String,
) {
    init {
        // Building an instance, including by deserialization, throws IllegalArgumentException
        // unless the type is RemoveFromCart.
        require(type == TrackerEventType.RemoveFromCart) {
            "Invalid \"Type\". Expecting \"RemoveFromCart\""
        }
        // isNotBlank rejects both empty and whitespace-only ids, such as " ".
        require(productId.isNotBlank()) {
            "Invalid \"ProductId\". Cannot be blank."
        }
        require(url.isNotBlank()) {
            "Invalid \"Url\". Cannot be blank."
        }
    }
}
