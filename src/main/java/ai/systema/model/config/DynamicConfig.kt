/*
 * Serializable configuration snapshot holding endpoints, per-key settings, maintenance state,
 * session data and version, with timestamps read and written as ISO-8601 strings.
 */
package ai.systema.model.config

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * No property has a default, so default decoding needs every key present; only settings and
 * createdAt reject null.
 */
@Serializable
data class DynamicConfig(
    val endPoints: Map<String, String>?,
    val settings: Map<String, DynamicSettings>,
    val maintenance: ApiMaintenance?,
    val sessionId: String?,
    @Serializable(with = InstantIso8601Serializer::class)
    val expiresAt: Instant?,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    val version: String?,
)
