/*
 * Composite attach listener for page views. It holds a SystemaEventListener built from the given
 * client, tag mapping, dispatcher and callback, and forwards both attach and detach to every held
 * listener in order. The dispatcher defaults to Dispatchers.IO and the callback to a no-op, so a
 * caller that passes no callback gets no result back.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI
import android.view.View
import android.view.View.OnAttachStateChangeListener
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The attach state listener of a page view: attaching the view to a window sends a PageView event
 * through a [SystemaEventListener], then runs any listener added later.
 */
class SystemaOnAttachStateChangeListener(
    systema: SystemaAI,
    tagMapping: Map<String, Int>,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
) : SystemaCompositeListener<OnAttachStateChangeListener>(), OnAttachStateChangeListener {

    // Registered at construction, so the event listener comes first in getListeners() ahead of any
    // listener added later.
    init {
        addListener(
            SystemaEventListener(systema, tagMapping, dispatcher, callback)
        )
    }

    override fun onViewAttachedToWindow(v: View) {
        for (l in getListeners()) {
            l.onViewAttachedToWindow(v)
        }
    }

    // Detach is forwarded too, so the event listener and any added listener see both transitions.
    override fun onViewDetachedFromWindow(v: View) {
        for (l in getListeners()) {
            l.onViewDetachedFromWindow(v)
        }
    }
}
