package ai.systema.model

import ai.systema.configuration.SystemaKVStore
import ai.systema.constants.SystemaConstants
import ai.systema.constants.SystemaKeys
import ai.systema.helper.internal.UUID
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.request.RequestUser
import kotlin.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Mutable user identity and per-session sequencing for the live SDK instance.
 *
 * @param fingerprint identity of the client
 * @param sessionId current session identifier
 * @param userIdHash hashed user identifier
 * @param userAgent user agent of the client
 * @param maxIdleDuration inactivity horizon after which a new session must be created
 */
internal class ClientUser(
    val fingerprint: String,
    var sessionId: String = "",
    var userIdHash: String = "",
    val userAgent: String = "",
    val maxIdleDuration: Duration = SystemaConstants.MaxSessionIdleDuration,
) {
    private var sequence: Int = 0

    /**
     * Timestamps are kept as ISO-8601 strings from Instant.toString, so they can be stored as text
     * and read back with Instant.parse.
     */
    private var sessionLastActivityAt: String = Clock.System.now().toString()
    private var sessionCreatedAt: String = Clock.System.now().toString()

    private val mutex = Mutex()

    /**
     * Returns the current sequence number and advances it.
     */
    suspend fun nextSeq(): Int = mutex.withLock {
        val current = sequence
        sequence += 1
        current
    }

    /**
     * Helper to verify if a string is null or the literal text "null"
     */
    private fun isNull(value: String?): Boolean {
        // A stored literal "null" is treated the same as a missing value.
        return value == null || value == "null"
    }

    /**
     * Helper to start a new session and persist its values
     *
     * @param now current timestamp used to create the next session window
     */
    private suspend fun resetSession(kvStore: SystemaKVStore, now: Instant = Clock.System.now()) {
        SystemaLogger.debug("Generating new sessionId...")
        sessionId = UUID.randomUUID()
        sequence = 0
        sessionCreatedAt = now.toString()
        sessionLastActivityAt = now.toString()

        kvStore.lazyWrite(SystemaKeys.SessionId, sessionId)
        kvStore.lazyWrite(SystemaKeys.SessionCreatedAt, sessionCreatedAt)
        kvStore.write(SystemaKeys.SessionLastActivityAt, sessionLastActivityAt)

        SystemaLogger.debug("Generated sessionId: $sessionId, sessionLastActivityAt: $sessionLastActivityAt, sessionCreatedAt: $sessionCreatedAt, sequence: $sequence")
    }

    /**
     * Reloads or rotates the active session based on cached timestamps.
     *
     * The method reads the previous session identity, updates [sessionLastActivityAt], compares idle time with
     * [maxIdleDuration], and either:
     * - keeps the cached session, or
     * - creates a new session and resets [sequence].
     */
    suspend fun refreshSession(kvStore: SystemaKVStore, now: Instant = Clock.System.now()) {
        val cachedSid = kvStore.read(SystemaKeys.SessionId)
        val cachedCreatedAt = kvStore.read(SystemaKeys.SessionCreatedAt)
        // The cached timestamp must be read before it is overwritten below; otherwise the idle gap
        // would always be near zero.
        val cachedLastActivityAt = kvStore.read(SystemaKeys.SessionLastActivityAt)
        SystemaLogger.debug("Cached sessionId: $sessionId, createdAt: $cachedCreatedAt, lastActivityAt: $cachedLastActivityAt, sequence: $sequence")

        sessionLastActivityAt = now.toString()
        kvStore.lazyWrite(SystemaKeys.SessionLastActivityAt, sessionLastActivityAt)

        // Both the cached id and the last activity must be present, while the creation time is not
        // checked. A malformed timestamp makes Instant.parse throw, and no session is created.
        if (!isNull(cachedLastActivityAt) && !isNull(cachedSid)) {
            // Found previous values
            val sessionIdleDuration = now - Instant.parse(cachedLastActivityAt!!)
            // The limit is exclusive. With a 30-minute limit, 29 idle minutes reuse the session,
            // while exactly 30 starts a new one.
            if (sessionIdleDuration < maxIdleDuration) {
                // Idle time less than configured idle limit. Re-use cached session
                SystemaLogger.debug("Re-using cached sessionId: $sessionId, sessionIdle: $sessionIdleDuration, sequence: $sequence")
                // Reuse leaves the in-memory sequence unchanged and takes the cached creation time.
                sessionId = cachedSid!!
                if (!isNull(cachedCreatedAt)) sessionCreatedAt = cachedCreatedAt!!
                return
            }
        }

        // Create a new session as sessionId is invalid or session expired
        resetSession(kvStore, now)
    }

    internal fun toRequestUser(): RequestUser {
        return RequestUser(
            fid = fingerprint,
            sid = sessionId,
            uid = userIdHash,
        )
    }

    /**
     * snapshotAt reports the current clock.
     */
    internal fun getSnapshot(): SystemaUser {
        return SystemaUser(
            fingerprint = fingerprint,
            sessionId = sessionId,
            userIdHash = userIdHash,
            userAgent = userAgent,
            sequence = sequence,
            sessionCreatedAt = Instant.parse(sessionCreatedAt),
            snapshotAt = Clock.System.now(),
        )
    }
}
