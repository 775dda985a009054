/*
 * Produces random version-4 UUIDs as strings through the JDK generator.
 */
package ai.systema.helper.internal

object UUID {
    fun randomUUID(): String {
        return java.util.UUID.randomUUID().toString()
    }
}
