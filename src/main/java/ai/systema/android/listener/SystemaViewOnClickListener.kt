/*
 * Click listener for tagged product views. At construction it registers a SystemaEventListener
 * with the given client, tag mapping, dispatcher (Dispatchers.IO by default) and callback (a no-op
 * by default). Its inherited onClick passes each click to that listener first and then to any
 * listener the app adds.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The click listener of a tagged product view: a click sends an ItemClicked event through a
 * [SystemaEventListener], then runs any listener added later.
 */
class SystemaViewOnClickListener(
    systema: SystemaAI,
    tagMapping: Map<String, Int>,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
) : SystemaOnClickListener() {

    // Registered at construction, so the event listener comes first in getListeners() ahead of any
    // listener added later.
    init {
        addListener(
            SystemaEventListener(systema, tagMapping, dispatcher, callback)
        )
    }
}
