package ai.systema.helper

/**
 * Matches constant names exactly and case-sensitively, e.g. "ERROR" but not "error".
 */
inline fun <reified T : Enum<T>> enumContains(name: String): Boolean =
    enumValues<T>().any { it.name == name }
