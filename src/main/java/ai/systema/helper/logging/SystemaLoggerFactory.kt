/*
 * Builds console loggers, defaulting to the source name SystemaLogger and the DEBUG level.
 */
package ai.systema.helper.logging

object SystemaLoggerFactory {
    fun logger(logSrc: String = "SystemaLogger",
               level: SystemaLogLevel = SystemaLogLevel.DEBUG): SystemaSimpleLogger {
        return SystemaSimpleLogger(logSrc, level)
    }
}
