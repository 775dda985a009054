/*
 * Declares the library's log levels and translates each one into a Ktor client logging level
 * through a fixed lookup table.
 */
package ai.systema.helper.logging

import io.ktor.client.plugins.logging.LogLevel as KtorLogLevel

enum class SystemaLogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG
}

/**
 * ERROR and WARN map to NONE, so only INFO and DEBUG turn on HTTP logging.
 */
val logLevelMapping = mapOf(
    SystemaLogLevel.ERROR to KtorLogLevel.NONE,
    SystemaLogLevel.WARN to KtorLogLevel.NONE,
    SystemaLogLevel.INFO to KtorLogLevel.INFO,
    SystemaLogLevel.DEBUG to KtorLogLevel.ALL,
    SystemaLogLevel.NONE to KtorLogLevel.NONE,

    )

fun toKtorLogLevel(level: SystemaLogLevel): KtorLogLevel {
    return if (logLevelMapping.containsKey(level)) {
        logLevelMapping[level]!!
    } else {
        KtorLogLevel.NONE
    }
}
