/*
 * Gives implementing types one read-only value of generic type T.
 */
package ai.systema.model.internal

interface Basic<T> {
    val basic: T
}
