package ai.systema.helper

/**
 * A generic function to check if a string is the name of a constant in an enum class.
 *
 * @param T The enum type.
 * @param name The string to check for in the enum.
 * @return true if an enum constant with this name exists, false otherwise.
 */
inline fun <reified T : Enum<T>> enumContains(name: String): Boolean {
    // Exact, case-sensitive name match; an empty string always returns false.
    return enumValues<T>().any { it.name == name }
}
