/*
 * Declares a suspending string key-value store for fingerprint and session data.
 */
package ai.systema.configuration

interface SystemaKVStore {

    suspend fun read(key: String): String?
    suspend fun delete(key: String): String?
    suspend fun write(key: String, value: String)
}
