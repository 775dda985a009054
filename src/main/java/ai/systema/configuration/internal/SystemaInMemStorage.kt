/*
 * Stores string pairs in an in-memory map wrapped by SystemaCache, so nothing outlives the
 * instance. A single Mutex guards every read, delete and write, so concurrent coroutines never
 * touch the map at once.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.SystemaKVStore
import ai.systema.model.config.SystemaCache
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SystemaInMemStorage : SystemaKVStore {
    private var cache: SystemaCache = SystemaCache(mutableMapOf())
    private val cacheMutex = Mutex()

    override suspend fun read(key: String): String? {
        return cacheMutex.withLock {
            if (cache.values.containsKey(key)) {
                cache.values[key] as String
            } else {
                null
            }
        }
    }

    override suspend fun delete(key: String): String? {
        return cacheMutex.withLock {
            cache.values.remove(key)
        }
    }

    override suspend fun write(key: String, value: String) {
        cacheMutex.withLock {
            cache.values[key] = value
        }
    }

    override suspend fun lazyWrite(key: String, value: String) {
        // There is no deferral here: lazyWrite takes the same lock and stores the value at once.
        write(key, value)
    }
}
