/*
 * Default methods wrap a serializable value or a throwable in a timestamped event and hand it to a
 * callback, which defaults to the shared SystemaEventSink.
 */
package ai.systema.event

import ai.systema.event.internal.SystemaEventSink
import ai.systema.helper.internal.JsonNoDefaults
import ai.systema.model.event.SystemaErrorEvent
import ai.systema.model.event.SystemaLogEvent
import kotlinx.datetime.Clock
import kotlinx.serialization.SerializationStrategy

interface EventTriggerer {

    fun <T> triggerLogEvent(
        serializer: SerializationStrategy<T>,
        value: T,
        onLog: (SystemaLogEvent) -> Unit = { SystemaEventSink.onSystemaLog(it) },
    ) {
        val ev = SystemaLogEvent(
            type = serializer::class.simpleName,
            payload = JsonNoDefaults.encodeToString(serializer, value),
            createdAt = Clock.System.now()
        )
        onLog(ev)
    }

    fun triggerErrorEvent(
        ex: Throwable,
        onError: (SystemaErrorEvent) -> Unit = { SystemaEventSink.onSystemaError(it) },
    ) {
        val ev = SystemaErrorEvent(
            type = ex::class.simpleName,
            payload = ex,
            createdAt = Clock.System.now()
        )
        onError(ev)
    }
}
