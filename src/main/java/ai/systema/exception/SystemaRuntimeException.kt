/*
 * Base unchecked exception for the SDK; the message and cause go straight to RuntimeException.
 */
package ai.systema.exception

open class SystemaRuntimeException(message: String?, cause: Throwable? = null) :
    RuntimeException(message, cause)
