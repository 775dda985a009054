/*
 * Keeps string settings in memory and mirrors them to a JSON file named `systema.json` in the
 * app's files directory. The constructor loads the file once, creating an empty file if none
 * exists. Each `write` or `delete` changes the in-memory map and then rewrites the whole file
 * while holding the mutex. Reads are answered from memory under the same mutex, so calls on one
 * instance run one at a time.
 */
package ai.systema.android

import ai.systema.configuration.SystemaKVStore
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.config.SystemaCache
import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

open class SystemaAndroidStorage(
    context: Context
) : SystemaKVStore {

    /// Systema file path
    private val filePath: File = File(
        context.filesDir,
        "systema.json"
    )

    /// In-memory Key/Value store. This value is cached for perf optimizations.
    private var cache = SystemaCache(
        values = mutableMapOf()
    )

    /**
     * `load` runs in `init` without this lock, before the object can be shared.
     */
    private val cacheMutex = Mutex()

    init {
        load()
    }

    /**
     * A missing file is created empty and a blank file is skipped, and in both cases the cache
     * stays an empty map; malformed JSON makes decoding throw out of the constructor.
     */
    private fun load() {
        SystemaLogger.debug("Loading systema settings from: ${filePath.absolutePath}")

        if (!filePath.isFile) {
            filePath.createNewFile()
            return
        }

        // Reads the whole file at once and decodes it as UTF-8.
        val inputData = FileInputStream(filePath).use { it.readBytes() }.toString(
            charset = Charsets.UTF_8
        )

        if (inputData.isNotBlank()) {
            // Replaces the initial empty cache entirely with the decoded one.
            cache = Json.decodeFromString(
                deserializer = SystemaCache.serializer(),
                string = inputData
            )

            SystemaLogger.debug("Reading systema settings was successful from: ${filePath.absolutePath}")
        }
    }

    private fun flush() {
        SystemaLogger.debug("Writing systema settings from: ${filePath.absolutePath}")

        val outputData = Json.encodeToString(
            serializer = SystemaCache.serializer(),
            value = this.cache
        )

        // `FileOutputStream` truncates the file, so each flush writes the full current map, not a
        // diff.
        FileOutputStream(filePath).use { it.write(outputData.toByteArray(
            Charsets.UTF_8
        )) }
        
        SystemaLogger.debug("Writing systema settings was successful to: ${filePath.absolutePath}")
    }

    /**
     * Reads take the same mutex as changes. Values are cast to String.
     */
    override suspend fun read(key: String): String? = cacheMutex.withLock {
        // An absent key returns null without touching the file.
        if (this.cache.values.containsKey(key)) {
            this.cache.values[key] as String
        } else {
            null
        }
    }

    override suspend fun delete(key: String): String? = cacheMutex.withLock {
        // `remove` returns the previous value, or null if the key was absent; the file is
        // rewritten either way.
        val data = this.cache.values.remove(key)

        flush()

        data
    }

    /**
     * Replaces any earlier value for the key; the lock is held during the disk write, so other
     * calls wait for it.
     */
    override suspend fun write(key: String, value: String) = cacheMutex.withLock {
        cache.values[key] = value

        flush()
    }
}
