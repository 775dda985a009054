package ai.systema.model.tracker.cart

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an add-to-cart action from the client.
 *
 * @param clientId The client (tenant) identifier
 * @param environment The environment
 * @param fingerprint The client-side FingerPrint
 * @param sessionId The client's session identifier
 * @param userAgent The browser's user agent
 * @param userName Optional client's user name
 * @param sequence The sequence number from the tracker
 * @param type The event type, must be AddToCart
 * @param productId The product identifier, must not be blank
 * @param referrer The optional referrer
 * @param url The url, must not be blank
 * @param eventDate The event date
 * @param items The cart items
 * @param version The version
 */
@Serializable
data class CartItemAcquiredEvent(
    @SerialName("ClientId") val clientId: String,
    @SerialName("Environment") val environment: String,
    @SerialName("Fingerprint") val fingerprint: String,
    @SerialName("SessionId") val sessionId: String,
    @SerialName("UserAgent") val userAgent: String,
    @SerialName("UserName") val userName: String?,
    @SerialName("Sequence") val sequence: Int,
    @SerialName("Type") val type: TrackerEventType,
    @SerialName("ProductId") val productId: String,
    @SerialName("Referrer") val referrer: String?,
    @SerialName("Url") val url: String,
    @SerialName("EventDate") val eventDate: TrackEventDate,
    @SerialName("Items") val items: List<CartItem>,
    @SerialName("Version") val version: String)
{
    /**
     * Runs on every construction, including kotlinx.serialization decoding, so a bad payload fails
     * with IllegalArgumentException instead of yielding an object. Checks run in order, and only
     * the first failure is reported.
     */
    init {
        require(type == TrackerEventType.AddToCart) { """Invalid "Type". Expecting "AddToCart"""" }
        // isNotBlank rejects whitespace-only values as well as empty strings. Items get no check,
        // so an empty list is accepted.
        require(productId.isNotBlank()) { """Invalid "ProductId". Cannot be blank.""" }
        require(url.isNotBlank()) { """Invalid "Url". Cannot be blank.""" }
    }
}
