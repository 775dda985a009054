/*
 * Holds one page-view tracking event that kotlinx.serialization maps to capitalized JSON keys such
 * as "ClientId". Its constructor refuses any event type other than PageView.
 */
package ai.systema.model.tracker.view

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageViewEvent(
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
    @SerialName("ProductId")
    val productId: String? = null,
    @SerialName("RecId")
    val recId: String,
    @SerialName("Type")
    val type: TrackerEventType,
    @SerialName("Referer")
    val referrer: String?,
    @SerialName("Url")
    val url: String,
    @SerialName("EventDate")
    val eventDate: TrackEventDate,
    @SerialName("Version")
    val version: String
) {
    /**
     * These checks run each time the constructor builds an instance, so no PageViewEvent can carry
     * another type or a blank product id.
     */
    init {
        if (type != TrackerEventType.PageView) {
            throw IllegalArgumentException("Invalid \"Type\". Expecting \"PageView\"")
        }

        // A null productId, the default, skips the check; only a present but blank value such as "
        // " throws.
        productId?.let {
            if (it.isBlank()) {
                throw IllegalArgumentException("Invalid \"ProductId\". Cannot be blank.")
            }
        }
    }
}
