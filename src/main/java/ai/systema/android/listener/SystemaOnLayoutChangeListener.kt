/*
 * Composite layout-change listener for recommendation containers. It holds a SystemaEventListener
 * built from the client, tag mapping, dispatcher and callback. It passes each layout change, with
 * both the new and the old bounds, to every held listener in the order added.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI
import android.view.View
import android.view.View.OnLayoutChangeListener
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The layout change listener of a recommendation container: each layout checks, through a
 * [SystemaEventListener], whether the container is on screen and sends ContainerShown once, then
 * runs any listener added later.
 */
class SystemaOnLayoutChangeListener(
    systema: SystemaAI,
    tagMapping: Map<String, Int>,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
) : SystemaCompositeListener<OnLayoutChangeListener>(), OnLayoutChangeListener {

    // Registered at construction, so the event listener comes first in getListeners() ahead of any
    // listener added later.
    init {
        addListener(
            SystemaEventListener(systema, tagMapping, dispatcher, callback)
        )
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Runs on every layout pass of the view, not only the first, so any work done by added
        // listeners repeats each time the container is laid out.
        for (l in getListeners()) {
            l.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }
}
