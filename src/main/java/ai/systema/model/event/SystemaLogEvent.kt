/*
 * Serializable log record with an optional type and a text payload; createdAt is encoded as an
 * ISO-8601 string.
 */
package ai.systema.model.event

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class SystemaLogEvent(
    val type: String?,
    val payload: String,
    @Serializable(InstantIso8601Serializer::class)
    val createdAt: Instant
)
