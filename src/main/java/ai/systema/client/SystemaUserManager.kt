/*
 * Declares suspend operations that read a user snapshot and set or clear a user id hash, with a
 * factory that builds them from a connector.
 */
package ai.systema.client

import ai.systema.client.internal.SystemaUserManagerImpl
import ai.systema.connection.internal.Connector
import ai.systema.model.SystemaUser

interface SystemaUserManager {
    /**
     * Retrieves the current user identifier(s).
     */
    suspend fun getUserSnapshot() : SystemaUser
    suspend fun setUserIdHash(uid: String)
    suspend fun clearUserIdHash()
}

fun SystemaUserManager(connector: Connector) : SystemaUserManager =
    SystemaUserManagerImpl(connector)
