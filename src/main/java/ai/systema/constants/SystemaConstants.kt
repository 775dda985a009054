/*
 * Holds fixed library-wide values: a version label, key length cap, cache file name, tag mapping
 * key and two time limits.
 */
package ai.systema.constants

import kotlin.time.Duration

object SystemaConstants {
    const val Version: String = "0.1.0.Mobile"
    const val MaxKeyLen = 256
    const val SystemaCacheFileName: String = "systema.json"
    const val SystemaTagMapping = "TAG_MAPPING"
    /**
     * Duration.parse reads "30m" as thirty minutes and "10m" as ten.
     */
    val MaxSessionIdleDuration: Duration = Duration.parse("30m")
    val MaxInMemoryCacheDuration: Duration = Duration.parse("10m")
}
