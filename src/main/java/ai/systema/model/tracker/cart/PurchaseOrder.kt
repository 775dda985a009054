/*
 * Purchase order record for cart tracking, serialized with kebab-case JSON keys; its init block
 * checks values at construction, rejecting any currency that is not a Currency enum name or a
 * missing shipping address.
 */
package ai.systema.model.tracker.cart

import ai.systema.constants.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseOrder(
    @SerialName("order-id")
    val orderId: String,
    @SerialName("charged-amount")
    val chargedAmount: Double,
    @SerialName("total-amount")
    val totalAmount: Double,
    @SerialName("tax-amount")
    val taxAmount: Double,
    @SerialName("shipping-amount")
    val shippingAmount: Double,
    @SerialName("discount-amount")
    val discountAmount: Double? = null,
    @SerialName("discount-codes")
    val discountCodes: String? = "",
    @SerialName("currency")
    val currency: String? = null,
    @SerialName("shipping-address")
    val shippingAddress: ShippingAddress? = null,
    @SerialName("items")
    val items: List<OrderItem>
){
    init {
        // The match is by exact constant name, and a null currency is compared as the text "null".
        if(Currency.values().firstOrNull {
                it.name == currency.toString()
            } == null) {
            throw IllegalArgumentException("Invalid/Unsupported \"Currency\".")
        }

        // The parameter defaults to null, so an order built or deserialized without a shipping
        // address throws here.
        if(shippingAddress == null) {
            throw IllegalArgumentException("Invalid \"shipping-address\". Cannot be null.")
        }
    }
}
