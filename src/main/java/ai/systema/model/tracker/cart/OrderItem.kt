/*
 * Describes one order line item for serialization, carrying item id, quantity, unit amount, unit
 * tax and currency, with tax defaulting to zero.
 */
package ai.systema.model.tracker.cart

import ai.systema.constants.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys differ from the property names: itemId is "item-id", unitCost is "unit-amount",
 * and currency defaults to the value of Currency.AUD.
 */
@Serializable
data class OrderItem(
    @SerialName("item-id") val itemId: String,
    val quantity: Int,
    @SerialName("unit-amount") val unitCost: Double,
    @SerialName("unit-tax-amount") val unitTaxAmount: Double = 0.0,
    val currency: String = Currency.AUD.value
)
