/*
 * Describes one product as a kotlinx.serialization record, mapping snake_case JSON keys onto
 * camelCase properties and keeping free-form attributes as raw JSON elements.
 */
package ai.systema.model.index

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, image, link, title and recId lack defaults, so decoding fails when one of them is
 * missing, while absent optional keys become null.
 */
@Serializable
data class Product(
    val id: String,
    val brand: String? = null,
    val currency: String? = null,
    val description: String? = null,
    val image: String,
    val images: List<String>? = null,
    @SerialName("in_stock")
    val inStock: Boolean? = null,
    @SerialName("item_group_id")
    val itemGroupId: String? = null,
    val link: String,
    val price: Double? = null,
    val promotion: String? = null,
    @SerialName("sale_price") val salePrice: Float? = null,
    val title: String,
    @SerialName("rec_id") val recId: String,
    val tags: List<String>? = null,
    val attributes: Map<String, JsonElement>? = null,
)
