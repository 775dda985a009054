/*
 * Holds an error event: an optional type, the thrown Throwable, and its creation time.
 */
package ai.systema.model.event

import kotlinx.datetime.Instant

data class SystemaErrorEvent(
    val type: String?,
    val payload: Throwable,
    val createdAt: Instant
)
