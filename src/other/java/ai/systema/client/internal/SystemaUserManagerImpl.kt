/*
 * Stores a user ID on the connector's client user, either as given or as its SHA-256 hex hash, and
 * can read back a snapshot of that user or clear the stored ID.
 */
package ai.systema.client.internal

import ai.systema.client.SystemaUserManager
import ai.systema.connection.internal.Connector
import ai.systema.helper.internal.sha256Hex
import ai.systema.model.SystemaUser

class SystemaUserManagerImpl internal constructor(
    val connector: Connector
): SystemaUserManager {
    override suspend fun getUserSnapshot(): SystemaUser = connector.clientUser.snapshot

    override suspend fun setUserIdHash(uid: String, hash: Boolean) {
        // Whitespace-only IDs also fail here, before any hashing.
        if (uid.isBlank()) throw IllegalArgumentException("UserID hash cannot be null or empty")

        if (!hash) {
            // Only unhashed IDs are checked, since a hex hash never contains '@'.
            if (uid.contains('@')) {
                throw IllegalArgumentException("UserID hash should not contain characters such as " +
                        "'@'. Did you forget to hash?")
            }
        }

        if (hash) {
            connector.clientUser.setUserIdHash(uid.sha256Hex())
        } else {
            connector.clientUser.setUserIdHash(uid)
        }
    }

    override suspend fun clearUserIdHash() {
        // Clears by writing an empty string straight to the client user, which bypasses the blank
        // check in setUserIdHash.
        connector.clientUser.setUserIdHash("")
    }
}
