/*
 * Thin logging facade that forwards each call to the Napier library at the matching priority,
 * passing the message, optional throwable and optional tag unchanged. Callers use only this
 * object, so the logging backend is reached in one place.
 */
package ai.systema.helper.logging

import io.github.aakira.napier.Napier

internal object SystemaLogger {
    internal fun debug(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.d(message, throwable, tag)
    }

    internal fun verbose(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.v(message, throwable, tag)
    }

    internal fun info(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.i(message, throwable, tag)
    }

    internal fun warn(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.w(message, throwable, tag)
    }

    internal fun error(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.e(message, throwable, tag)
    }

    /**
     * Routes to Napier's wtf call, its assert-level priority.
     */
    internal fun assert(
        message: String,
        throwable: Throwable? = null,
        tag: String? = null
    ) {
        Napier.wtf(message, throwable, tag)
    }
}
