/*
 * Builds a ClientUser from a fingerprint kept in the key-value store and the device's user agent,
 * then has it refresh its session from the same store.
 */
package ai.systema.configuration

import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.internal.UUID
import ai.systema.model.ClientUser

object Impersonate {

    private suspend fun genFingerprint(kvStore: SystemaKVStore): String {

        val fingerprint = kvStore.read("fingerprint")

        // A null read and the literal string "null" both count as missing and lead to a new UUID.
        if (fingerprint != null && fingerprint != "null") return fingerprint

        val uuid = UUID.randomUUID()
        kvStore.write("fingerprint",uuid)

        // reset session if fingerprint is reset
        kvStore.delete("sessionId")
        kvStore.delete("sessionCreatedAt")

        return uuid
    }

    internal suspend fun clientUser(
        kvStore: SystemaKVStore,
        deviceManager: SystemaDeviceManager
    ): ClientUser {


        // genFingerprint runs before refreshSession, so a session cleared by a new fingerprint is
        // already gone when the refresh reads the store.
        val impersonatedClientUser = ClientUser(
            fingerprint = genFingerprint(kvStore),
            userAgent = deviceManager.getUserAgent()
        )

        impersonatedClientUser.refreshSession(kvStore)

        return impersonatedClientUser
    }



}
