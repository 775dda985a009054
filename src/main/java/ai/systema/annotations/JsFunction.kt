/*
 * Annotation kept at runtime that carries one name string, readable through reflection.
 */
package ai.systema.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class JsFunction(val name: String)
