/*
 * Raised when a named argument is given as an empty list.
 */
package ai.systema.exception

internal class EmptyListException(name: String): Exception("$name must not be an empty list.")
