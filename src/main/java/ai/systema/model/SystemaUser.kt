/*
 * Serializable record of user and session fields; every field but snapshotAt has a default, and
 * both timestamps are written as ISO-8601 text.
 */
package ai.systema.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class SystemaUser(
    val fingerprint: String = "",
    val sessionId: String = "",
    val userIdHash: String = "",
    val userAgent: String = "",
    val sequence: Int = -1,

    @Serializable(with = InstantIso8601Serializer::class)
    val sessionCreatedAt: Instant? = null,

    @Serializable(with = InstantIso8601Serializer::class)
    val snapshotAt: Instant,
)
