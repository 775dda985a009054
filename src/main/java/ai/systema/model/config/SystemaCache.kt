package ai.systema.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The storages change the map in place.
 */
@Serializable
data class SystemaCache(
    @SerialName("values")
    var values: MutableMap<String, String>,
)
