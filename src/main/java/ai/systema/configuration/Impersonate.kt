/*
 * Builds a ClientUser from a fingerprint kept in a SystemaKVStore and the device's user agent,
 * then refreshes its session. The fingerprint is reused across calls; when it is absent, a new one
 * is generated and stored, and the stored session keys are cleared.
 */
package ai.systema.configuration

import ai.systema.constants.SystemaKeys
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.internal.UUID
import ai.systema.model.ClientUser

object Impersonate {
    internal suspend fun clientUser(
        kvStore: SystemaKVStore,
        deviceManager: SystemaDeviceManager,
    ): ClientUser {
        val clientUser = ClientUser(
            fingerprint = genFingerprint(kvStore = kvStore),
            userAgent = deviceManager.getUserAgent(),
        )
        clientUser.refreshSession(kvStore = kvStore)
        return clientUser
    }

    private suspend fun genFingerprint(kvStore: SystemaKVStore): String {
        val fingerprint = kvStore.read(SystemaKeys.Fingerprint)
        // The literal string "null" counts as absent, the same as having no entry.
        return if (fingerprint == null || fingerprint == "null") {
            // A new fingerprint invalidates any stored session
            val fingerprintValue = UUID.randomUUID()
            kvStore.write(SystemaKeys.Fingerprint, fingerprintValue)
            kvStore.delete(SystemaKeys.SessionId)
            kvStore.delete(SystemaKeys.SessionCreatedAt)
            fingerprintValue
        } else {
            fingerprint
        }
    }
}
