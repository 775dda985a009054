/*
 * Describes an API maintenance notice: a scheduled flag plus an optional message and an optional
 * start and end time.
 */
package ai.systema.model.config

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ApiMaintenance(
    val scheduled: Boolean,
    val message: String?,
    val startAt: Instant?,
    val endAt: Instant?
)
