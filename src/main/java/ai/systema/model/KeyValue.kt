/*
 * A serializable pair of strings: a name and its value.
 */
package ai.systema.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyValue(
    val name: String,
    val value: String,
)
