package ai.systema.exception

/**
 * A failure inside a view listener, handed to the app's callback.
 */
class SystemaListenerException(cause: Throwable) : SystemaRuntimeException(cause.message, cause)
