/*
 * Holds a single name and string value pair that kotlinx.serialization can encode.
 */
package ai.systema.model

import kotlinx.serialization.Serializable

@Serializable
internal data class KeyValue(
    val name: String,
    val value: String
)
