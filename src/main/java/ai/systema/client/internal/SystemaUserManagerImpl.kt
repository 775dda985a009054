/*
 * Validates and stores a user ID hash on the connector's shared client user, clears it, and
 * returns a snapshot of that user.
 */
package ai.systema.client.internal

import ai.systema.client.SystemaUserManager
import ai.systema.connection.internal.Connector
import ai.systema.model.SystemaUser

internal class SystemaUserManagerImpl(
    val connector: Connector
): SystemaUserManager {

    override suspend fun getUserSnapshot(): SystemaUser {
        return connector.clientUser.getSnapshot()
    }

    override suspend fun setUserIdHash(uid: String) {
        // Blank covers both empty and whitespace-only strings.
        if (uid.isBlank())
            throw IllegalArgumentException("UserID hash cannot be null or empty")

        // An '@' suggests a raw email address was passed instead of its hash.
        if (uid.contains('@'))
            throw IllegalArgumentException("UserID hash should not contain characters such as '@'. Did you forget to hash?")

        connector.clientUser.userIdHash = uid
    }

    override suspend fun clearUserIdHash() {
        connector.clientUser.userIdHash = ""
    }

}
