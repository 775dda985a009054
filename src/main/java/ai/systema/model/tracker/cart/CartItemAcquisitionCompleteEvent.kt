/*
 * Models a completed-purchase tracking event for kotlinx.serialization, with PascalCase JSON keys.
 * The init checks run on every construction, including decoding, so an instance exists only when
 * its type is Purchase, its order has items and its url is not blank.
 */
package ai.systema.model.tracker.cart

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "Referer" maps to the property referrer; a nullable userName or referrer still
 * needs a value.
 */
@Serializable
data class CartItemAcquisitionCompleteEvent(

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

    @SerialName("Referer")
    val referrer: String?,

    @SerialName("Url")
    val url: String,

    @SerialName("EventDate")
    val eventDate: TrackEventDate,

    @SerialName("Order")
    val order: PurchaseOrder,

    @SerialName("Version")
    val version: String,
) {
    init {
        // A failed require throws IllegalArgumentException with this message.
        require(type == TrackerEventType.Purchase) { "Invalid \"Type\". Expecting \"Purchase\"" }
        require(order.items.isNotEmpty()) { "Invalid \"Order.Items\". Cannot be empty." }
        // isNotBlank also rejects whitespace-only values such as "  ".
        require(url.isNotBlank()) { "Invalid \"Url\". Cannot be blank." }
    }
}
