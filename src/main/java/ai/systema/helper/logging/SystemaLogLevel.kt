package ai.systema.helper.logging

/**
 * Declared from quietest to most verbose, which sets the ordinal values.
 */
enum class SystemaLogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG
}
