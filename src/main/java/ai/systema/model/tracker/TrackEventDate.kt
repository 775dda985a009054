/*
 * Captures the current moment as a serializable record of its local wall-clock time, the system
 * time zone id and its UTC time, all as ISO 8601 strings.
 */
package ai.systema.model.tracker

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackEventDate(
    @SerialName("LocalDate")
    val localDate: String,

    @SerialName("Timezone")
    val timeZone: String,

    @SerialName("UtcDate")
    val utcDate: String
)

fun getCurTrackEventDate(): TrackEventDate {
    /**
     * Reading the clock once keeps the local and UTC strings tied to the same instant, which two
     * separate reads would not ensure.
     */
    val currentMoment = Clock.System.now()
    return TrackEventDate(
        localDate = currentMoment.toLocalDateTime(TimeZone.currentSystemDefault()).toString(),
        timeZone = TimeZone.currentSystemDefault().id,
        utcDate = currentMoment.toLocalDateTime(TimeZone.UTC).toString()
    )
}
