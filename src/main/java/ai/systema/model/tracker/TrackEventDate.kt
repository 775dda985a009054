package ai.systema.model.tracker

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire keys are PascalCase; all three values are carried as preformatted strings.
 */
@Serializable
data class TrackEventDate(
    @SerialName("LocalDate")
    val localDate: String,

    @SerialName("Timezone")
    val timeZone: String,

    @SerialName("UtcDate")
    val utcDate: String
)
