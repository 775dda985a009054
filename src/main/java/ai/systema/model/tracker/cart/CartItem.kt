/*
 * Describes one cart line for tracking serialization, with a required item id and quantity plus
 * optional unit price, unit tax and currency that default to null.
 */
package ai.systema.model.tracker.cart

import ai.systema.constants.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CartItem(

    @SerialName("item-id")
    val itemId: String,

    @SerialName("quantity")
    val quantity: Int,

    @SerialName("unit-amount")
    val price: Double? = null,

    @SerialName("unit-tax-amount")
    val tax: Double? = null,

    @SerialName("currency")
    val currency: Currency? = null
)
