package ai.systema.model.tracker.wishlist

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tracker event sent when an item is removed from the wishlist.
 *
 * @property clientId Client id
 * @property environment The environment from where the event is dispatched
 * @property fingerprint Browser Fingerprint
 * @property sessionId Session id
 * @property userAgent User Agent
 * @property userName User name, if known
 * @property sequence Sequential number
 * @property type RemoveFromWishlist
 * @property productId Product Id
 * @property referrer Referrer
 * @property url Url
 * @property eventDate When the event was dispatched by the client
 * @property item Product
 * @property version The event model version.
 */
@Serializable
public data class WishlistItemRelinquishedEvent(
    @SerialName("ClientId") val clientId: String,
    @SerialName("Environment") val environment: String,
    @SerialName("Fingerprint") val fingerprint: String,
    @SerialName("SessionId") val sessionId: String,
    @SerialName("UserAgent") val userAgent: String,
    @SerialName("UserName") val userName: String?,
    @SerialName("Sequence") val sequence: Int,
    @SerialName("Type") val type: TrackerEventType,
    @SerialName("ProductId") val productId: String,
    @SerialName("Referer") val referrer: String?,
    @SerialName("Url") val url: String,
    @SerialName("EventDate") val eventDate: TrackEventDate,
    @SerialName("Item") val item: WishlistItem,
    @SerialName("Version") val version: String
){
    /**
     * Checks run on every construction, including when kotlinx.serialization decodes a payload. A
     * failed check throws IllegalArgumentException, so an invalid event never exists as an
     * instance.
     */
    init {
        // Pins this class to one event type, so a payload tagged with any other type fails rather
        // than being read as a removal.
        require(this.type == TrackerEventType.RemoveFromWishlist){ """Invalid "Type". Expecting "RemoveFromWishlist"""" }
        // isNotBlank rejects both empty and whitespace-only ids.
        require(this.productId.isNotBlank()){ """Invalid "ProductId". Cannot be blank.""" }
        require(this.url.isNotBlank()){ """Invalid "Url". Cannot be blank.""" }
    }
}
