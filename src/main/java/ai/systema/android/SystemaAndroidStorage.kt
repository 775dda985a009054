/*
 * Keeps string settings in an in-memory SystemaCache map that is read once from a JSON file in the
 * app's files directory at construction and saved back as JSON. Each public operation holds one
 * mutex while it touches the map. write and delete save to disk at once, while lazyWrite saves
 * only when the last save is not recent.
 */
package ai.systema.android

import ai.systema.configuration.SystemaKVStore
import ai.systema.constants.SystemaConstants
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.config.SystemaCache
import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

open class SystemaAndroidStorage(context: Context) : SystemaKVStore {
    private val filePath = File(context.filesDir, SystemaConstants.SystemaCacheFileName)

    /**
     * Replaced as a whole by load; it stays an empty map when the file is missing or blank.
     */
    private var cache: SystemaCache = SystemaCache(mutableMapOf())
    /**
     * Null until the first flush, so the first lazyWrite always writes to disk.
     */
    private var lastFlushedAt: Instant? = null

    private val cacheMutex = Mutex()

    init {
        load()
    }

    internal fun load() {
        SystemaLogger.debug("Loading systema settings from: ${filePath.absolutePath}")
        if (!filePath.isFile) {
           // The new file is empty, so the next load sees blank content and keeps the empty cache.
           filePath.createNewFile()
            return
        }
        val content = String(FileInputStream(filePath).use { it.readBytes() })
        if (content.isNotBlank()) {
            cache = Json.decodeFromString(SystemaCache.serializer(), content)
            SystemaLogger.debug("Loaded systema settings from: ${filePath.absolutePath}")
        }
    }

    // Writes to disk only when the last flush is older than the in-memory cache duration.
    internal fun lazyFlush(now: Instant = Clock.System.now()) {
        // A null result, meaning nothing was flushed yet, counts as not recent and leads to a
        // flush.
        val flushedRecently = lastFlushedAt?.let {
            it >= Clock.System.now().minus(SystemaConstants.MaxInMemoryCacheDuration)
        }

        if(flushedRecently == true) {
            return
        }
        flush(now)
    }

    internal fun flush(now: Instant = Clock.System.now()){
        SystemaLogger.debug("Writing systema settings to: ${filePath.absolutePath}")
        val content = Json.encodeToString(SystemaCache.serializer(), cache)
        FileOutputStream(filePath).use { it.write(content.toByteArray()) }
        SystemaLogger.debug("Writing systema settings was successful to: ${filePath.absolutePath}")
        // Set only after the write returns, so a failed write leaves the earlier timestamp in
        // place.
        lastFlushedAt = now
    }

    override suspend fun read(key: String): String? {
        cacheMutex.withLock {
            if (cache.values.containsKey(key)) {
                return cache.values[key] as String
            }
            return null
        }
    }

    override suspend fun delete(key: String): String? {
        return cacheMutex.withLock {
            val value = cache.values.remove(key)
            // Flushes even when the key was absent and nothing changed.
            flush()
            value
        }
    }

    override suspend fun lazyWrite(key: String, value: String) {
        cacheMutex.withLock {
            SystemaLogger.debug("Lazy writing systema settings to: ${filePath.absolutePath}")
            cache.values[key] = value
            // Runs inside the lock, so the disk write cannot overlap another operation on the map.
            lazyFlush()
        }
    }

    override suspend fun write(key: String, value: String) {
        cacheMutex.withLock {
            cache.values[key] = value
            flush()
        }
    }
}
