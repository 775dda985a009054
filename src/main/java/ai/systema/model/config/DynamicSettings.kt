/*
 * Describes settings decoded with kotlinx.serialization, each property mapped to the JSON key of
 * its own name.
 */
package ai.systema.model.config

import ai.systema.model.KeyValue
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any of the three keys is missing.
 */
@Serializable
data class DynamicSettings(
    @SerialName("extend")
    val extend: String,
    @SerialName("queryParams")
    val queryParams: List<KeyValue>,
    @SerialName("payload")
    val payload: PayloadTemplate,
)
