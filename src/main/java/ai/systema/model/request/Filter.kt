/*
 * Holds request filter criteria that kotlinx.serialization maps to the JSON keys given by
 * SerialName; every field is nullable and has a default, so a caller can set any subset.
 */
package ai.systema.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Price and meta default to null, while salePrice defaults to an empty map.
 */
@Serializable
data class Filter(
    @SerialName("id") val id: List<String>? = emptyList(),
    @SerialName("text") val text: String? = "",
    @SerialName("brand") val brand: String? = "",
    @SerialName("category") val category: List<String>? = emptyList(),
    @SerialName("price") val price: Map<String, List<Double>>? = null,
    @SerialName("sale_price") val salePrice: Map<String, List<Double>>? = emptyMap(),
    @SerialName("on_sale_only") val onSaleOnly: Boolean? = false,
    @SerialName("in_stock_only") val inStockOnly: Boolean? = false,
    @SerialName("tags") val tags: List<String>? = emptyList(),
    @SerialName("meta") val meta: Map<String, String>? = null
)
