/*
 * Wraps a payload of any type found under the JSON key result.
 */
package ai.systema.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResponseDefault<T>(
    @SerialName("result") val result: T
)
