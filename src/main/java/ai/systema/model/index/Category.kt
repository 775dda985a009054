/*
 * Holds a category's name list, link and image as serializable data.
 */
package ai.systema.model.index

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class Category(
    @SerialName("names") val names: List<String>,
    @SerialName("link") val link: String,
    @SerialName("image") val image: String
)
