@file:JvmName("TrackEventDateKt")

package ai.systema.model.tracker

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun getCurTrackEventDate(): TrackEventDate {
    // Read the clock once so local and UTC dates describe exactly the same instant.
    val currentMoment = Clock.System.now()
    return TrackEventDate(
        localDate = currentMoment.toLocalDateTime(TimeZone.currentSystemDefault()).toString(),
        timeZone = TimeZone.currentSystemDefault().id,
        utcDate = currentMoment.toLocalDateTime(TimeZone.UTC).toString()
    )
}
