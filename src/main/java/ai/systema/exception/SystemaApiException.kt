package ai.systema.exception

/**
 * A failed call to the backend: sending it, an error status, or reading its reply.
 */
class SystemaApiException(cause: Throwable) : SystemaRuntimeException(cause.message, cause)
