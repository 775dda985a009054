/*
 * Describes a tracker event reporting that item containers were shown, serialized with capitalized
 * field names, and validates its fields as soon as an instance is built.
 */
package ai.systema.model.tracker.view

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContainerShownEvent(
    @SerialName("ClientId") val clientId: String,
    @SerialName("Environment") val environment: String,
    @SerialName("Fingerprint") val fingerprint: String,
    @SerialName("SessionId") val sessionId: String,
    @SerialName("UserAgent") val userAgent: String,
    @SerialName("UserName") val userName: String?,
    @SerialName("Sequence") val sequence: Int,
    @SerialName("Type") val type: TrackerEventType,
    @SerialName("ProductId") val productId: String? = null,
    @SerialName("Referrer") val referrer: String?,
    @SerialName("Url") val url: String,
    @SerialName("EventDate") val eventDate: TrackEventDate,
    @SerialName("Containers") val containers: List<ItemContainer>?,
    @SerialName("Version") val version: String,
) {

    /**
     * Each check throws IllegalArgumentException with its message, so a bad instance can't exist,
     * whether built in code or decoded.
     */
    init {
        require(type == TrackerEventType.ContainerShown) {
            "Invalid \"Type\". Expecting \"ContainerShown\""
        }
        // A whitespace-only url such as " " fails too.
        require(url.isNotBlank()) {
            "Invalid \"Url\". Cannot be blank."
        }
        // A null list is rejected, but an empty list passes.
        require(containers != null) {
            "Invalid \"Containers\". Cannot be null."
        }
    }
}
