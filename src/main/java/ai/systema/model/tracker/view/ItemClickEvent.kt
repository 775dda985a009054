/*
 * Holds one item-click tracking event whose properties are written under the capitalized JSON keys
 * given by SerialName, and refuses to exist unless it is an ItemClicked event with non-blank
 * product, recommendation and URL values.
 */
package ai.systema.model.tracker.view

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItemClickEvent(
  @SerialName("ClientId") val clientId: String,
  @SerialName("Environment") val environment: String,
  @SerialName("Fingerprint") val fingerprint: String,
  @SerialName("SessionId") val sessionId: String,
  @SerialName("UserAgent") val userAgent: String,
  @SerialName("UserName") val userName: String?,
  @SerialName("Sequence") val sequence: Int,
  @SerialName("ProductId") val productId: String,
  @SerialName("RecId") val recId: String,
  @SerialName("Type") val type: TrackerEventType,
  @SerialName("Referer") val referrer: String?,
  @SerialName("Url") val url: String,
  @SerialName("EventDate") val eventDate: TrackEventDate,
  @SerialName("Version") val version: String,
) {

  /**
   * Runs on direct construction and during kotlinx deserialization alike, so a decoded payload
   * with another type or a blank field throws IllegalArgumentException.
   */
  init {
    require(type == TrackerEventType.ItemClicked) { "Invalid \"Type\". Expecting \"ItemClicked\"" }
    // isNotBlank rejects whitespace-only values such as " " as well as empty strings, while the
    // other strings and the nullable userName and referrer are left unchecked.
    require(productId.isNotBlank()) { "Invalid \"ProductId\". Cannot be blank." }
    require(recId.isNotBlank()) { "Invalid \"RecId\". Cannot be blank." }
    require(url.isNotBlank()) { "Invalid \"Url\". Cannot be blank." }
  }

}
