/*
 * Holds a user's identifiers for a request: sid is required, while fid and uid are optional and
 * default to null.
 */
package ai.systema.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestUser(
    @SerialName("fid")
    val fid: String?= null,
    @SerialName("sid")
    val sid: String,
    @SerialName("uid")
    val uid: String?= null,
)
