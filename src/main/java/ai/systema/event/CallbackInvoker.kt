/*
 * Turns the outcome of a tracker HTTP call into a Result for the caller's callback, logging the
 * status or error message at debug level first.
 */
package ai.systema.event

import ai.systema.exception.SystemaListenerException
import ai.systema.helper.logging.SystemaLogger
import io.ktor.client.statement.HttpResponse

internal object CallbackInvoker {
    fun trackerSuccess(resp: HttpResponse, callback: (Result<HttpResponse>) -> Unit) {
        SystemaLogger.debug("Callback tracker success status: ${resp.status}")
        callback.invoke(Result.success(resp))
    }

    fun trackerFailure(ex: Throwable, callback: (Result<HttpResponse>) -> Unit) {
        SystemaLogger.debug("Callback tracker error: ${ex.message}")
        // The original throwable is kept as the cause inside SystemaListenerException.
        callback.invoke(Result.failure(SystemaListenerException(ex)))
    }
}
