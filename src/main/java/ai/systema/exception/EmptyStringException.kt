/*
 * Argument error that names the parameter whose string value is empty.
 */
package ai.systema.exception

internal class EmptyStringException(name: String):
    IllegalArgumentException("$name must not have an empty string value.")
