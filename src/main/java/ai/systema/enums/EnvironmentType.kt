/*
 * Two environments, each carrying the lowercase string that requests send.
 */
package ai.systema.enums

/**
 * The backend environment; [value] is sent with every request and names the default hosts.
 */
enum class EnvironmentType(val value: String) {
    DEV("dev"),
    PROD("prod")
}
