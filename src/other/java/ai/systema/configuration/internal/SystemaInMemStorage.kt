/*
 * Keeps string key-value pairs in memory only. Each operation holds one coroutine mutex, so
 * concurrent callers never interleave their map access.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.SystemaKVStore
import ai.systema.model.config.SystemaCache
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SystemaInMemStorage: SystemaKVStore {

    private var cache = SystemaCache(mutableMapOf())
    /**
     * Serializes reads, writes and deletes on the shared map.
     */
    private val cacheMutex = Mutex()

    override suspend fun read(key: String): String? {
        cacheMutex.withLock {
            if (cache.values.containsKey(key)) {
                // An absent key yields null. The check and the lookup share one lock.
                return cache.values[key] as String
            }
            return null
        }
    }

    /**
     * Returns the removed value, or null if the key was absent.
     */
    override suspend fun delete(key: String): String? {
        cacheMutex.withLock {
            return cache.values.remove(key)
        }
    }

    override suspend fun write(key: String, value: String) {
        cacheMutex.withLock {
            cache.values[key] = value
        }
    }
}
