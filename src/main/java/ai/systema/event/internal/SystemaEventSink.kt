/*
 * Default receiver for EventTriggerer events, writing each one to the debug log; for errors, the
 * throwable goes to the logger as a second argument.
 */
package ai.systema.event.internal

import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.event.SystemaErrorEvent
import ai.systema.model.event.SystemaLogEvent

object SystemaEventSink {

    fun onSystemaLog(ev: SystemaLogEvent) {
        SystemaLogger.debug("Systema Log - ${ev.type}: ${ev.payload}")
    }

    fun onSystemaError(ev: SystemaErrorEvent) {
        SystemaLogger.debug("Systema Error - ${ev.type}:", ev.payload)
    }
}
