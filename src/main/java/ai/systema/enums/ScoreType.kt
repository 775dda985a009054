/*
 * Score kinds with the string for each; only relevance is defined.
 */
package ai.systema.enums

enum class ScoreType(val value: String) {
    Relevance("relevance")
}
