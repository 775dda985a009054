/*
 * Serializable shipping address for cart tracking, with the postal code written under the key
 * postal-code.
 */
package ai.systema.model.tracker.cart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShippingAddress (
    val city: String,
    val state: String,
    @SerialName("postal-code")
    val postCode: String,
    val country: String
)
