/*
 * Tracks a client's fingerprint, session and per-session event sequence. refreshSession reuses the
 * session cached in the key-value store while it is younger than the maximum duration. Otherwise
 * it creates a new random session, resets the sequence to 0 and writes both keys back. nextSeq
 * numbers events under a mutex, while toRequestUser and snapshot export the current state.
 */
package ai.systema.model

import ai.systema.configuration.SystemaKVStore
import ai.systema.constants.SystemaConstants
import ai.systema.helper.internal.UUID
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.request.RequestUser

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class ClientUser(val fingerprint: String, var sessionId: String = "", var userIdHash: String = "", val userAgent: String = "") {
    private var sequence: Int = 0
    private var sessionCreatedAt: String = Clock.System.now().toString()

    private val mutex = Mutex()

    /**
     * Returns the value from before the increment, so calls yield 0, then 1, and so on. The mutex
     * stops concurrent callers from getting the same number.
     */
    suspend fun nextSeq(): Int = mutex.withLock {
        val currentSequence = sequence
        sequence += 1
        currentSequence
    }

    suspend fun refreshSession(kvStore: SystemaKVStore) {
        val cachedSessionID = kvStore.read("sessionId")
        val cachedCreatedAt = kvStore.read("sessionCreatedAt")
        SystemaLogger.debug("Cached sessionId: $sessionId, createdAt: $cachedCreatedAt")
        // Missing keys, or keys holding the literal string "null", count as no cached session and
        // lead to a new one.
        if (cachedCreatedAt == null || cachedSessionID == null || cachedCreatedAt == "null" || cachedSessionID == "null") {
            // fallthrough
        } else {
            // A malformed stored timestamp makes Instant.parse throw, and the exception propagates
            // out of this method.
            val parsedCreatedAt = Instant.parse(cachedCreatedAt)
            SystemaLogger.debug("Parsed sessionCreatedAt: $parsedCreatedAt")
            // The cached session is reused only if it was created after now minus
            // maxSessionDuration. A reused session keeps the current sequence.
            if (parsedCreatedAt > Clock.System.now().minus(SystemaConstants.maxSessionDuration)) {
                SystemaLogger.debug("Using cached sessionId: $sessionId, createdAt: $cachedCreatedAt, sequence: $sequence")
                sessionId = cachedSessionID
                sessionCreatedAt = cachedCreatedAt
                return
            }
        }

        SystemaLogger.debug("Generating new sessionId...")
        sessionId = UUID.randomUUID()
        sequence = 0
        sessionCreatedAt = Clock.System.now().toString()
        kvStore.write("sessionId", sessionId)
        kvStore.write("sessionCreatedAt", sessionCreatedAt)
        SystemaLogger.debug("Generated sessionId: $sessionId, sessionCreatedAt: $sessionCreatedAt, sequence: $sequence")
    }

    internal fun toRequestUser(): RequestUser {
        return RequestUser(fingerprint, sessionId, userIdHash)
    }

    internal val snapshot: SystemaUser
        get() = SystemaUser(fingerprint, sessionId, userIdHash, userAgent, sequence, Instant.parse(sessionCreatedAt), Clock.System.now())
}
