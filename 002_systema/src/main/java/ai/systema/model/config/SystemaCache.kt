package ai.systema.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The map reference can be reassigned, but the Map type itself is read-only.
 */
@Serializable
data class SystemaCache(
    @SerialName("values")
    var values: Map<String, String>,
)
