/*
 * Writes timestamped log lines to standard output, filtered by the level fixed at construction.
 * Each public method checks that level against its own, then passes the message to log, which
 * prints the current instant, the level and the source name.
 */
package ai.systema.helper.logging

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The internal constructor limits creation to this module, for example through
 * SystemaLoggerFactory.
 */
class SystemaSimpleLogger internal constructor(
    private val logSrc: String,
    private val logLevel: SystemaLogLevel
) {
    private fun log(message: String, level: SystemaLogLevel) {
        // NONE is never printed, even when passed in directly.
        if (level == SystemaLogLevel.NONE) return

        val now: Instant = Clock.System.now()
        println("$now $level $logSrc - $message")
    }

    fun debug(message: String) {
        // A message prints only when the configured level compares at or above its own level, so
        // the declared order of SystemaLogLevel decides what passes.
        if (logLevel >= SystemaLogLevel.DEBUG) {
            log(message, SystemaLogLevel.DEBUG)
        }
    }

    fun info(message: String) {
        if (logLevel >= SystemaLogLevel.INFO) {
            log(message, SystemaLogLevel.INFO)
        }
    }

    fun warn(message: String) {
        if (logLevel >= SystemaLogLevel.WARN) {
            log(message, SystemaLogLevel.WARN)
        }
    }

    fun error(message: String) {
        if (logLevel >= SystemaLogLevel.ERROR) {
            log(message, SystemaLogLevel.ERROR)
        }
    }
}
