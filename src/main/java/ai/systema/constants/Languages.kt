/*
 * Holds language code strings as compile-time constants for shared use.
 */
package ai.systema.constants

object Languages {
    // English
    const val English: String = "en"
}
