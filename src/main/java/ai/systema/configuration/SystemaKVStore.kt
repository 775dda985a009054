/*
 * Suspending string key-value store contract; Impersonate reads, writes and deletes fingerprint
 * and session keys through it.
 */
package ai.systema.configuration

interface SystemaKVStore {
    suspend fun read(key: String): String?
    suspend fun delete(key: String): String?
    suspend fun write(key: String, value: String)
    suspend fun lazyWrite(key: String, value: String)
}
