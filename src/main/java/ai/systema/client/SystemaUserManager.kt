package ai.systema.client

import ai.systema.model.SystemaUser

/**
 * Every member is suspending, so calls must come from a coroutine.
 */
interface SystemaUserManager {
    /**
     * Retrieves the current user identifier(s).
     */
    suspend fun getUserSnapshot() : SystemaUser
    suspend fun setUserIdHash(uid: String)
    suspend fun clearUserIdHash()
}
