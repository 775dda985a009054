/*
 * Maps the library log levels onto the LogLevel type from Ktor's client.features.logging package,
 * with ERROR and WARN mapped to NONE and INFO and DEBUG enabling output.
 */
package ai.systema.helper.logging

import io.ktor.client.features.logging.LogLevel

internal val logLevelMapping = mapOf<SystemaLogLevel, LogLevel>(
    SystemaLogLevel.ERROR to LogLevel.NONE,
    SystemaLogLevel.WARN to LogLevel.NONE,
    SystemaLogLevel.INFO to LogLevel.INFO,
    SystemaLogLevel.DEBUG to LogLevel.ALL,
    SystemaLogLevel.NONE to LogLevel.NONE
)

internal fun toKtorLogLevel(level: SystemaLogLevel): LogLevel {
    return if (logLevelMapping.containsKey(level)) {
        logLevelMapping[level]!!
    } else {
        LogLevel.NONE
    }
}
