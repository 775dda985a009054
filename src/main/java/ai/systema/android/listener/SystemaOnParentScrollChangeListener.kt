/*
 * Forwards a parent view's scroll changes to its registered scroll listeners, except the built-in
 * SystemaEventListener, which gets each registered child container instead. That event listener is
 * registered in the constructor, so container checks run from the first scroll. Child containers
 * are kept in a map keyed by hash code and are only checked once they have been added.
 */
package ai.systema.android.listener

import ai.systema.client.SystemaAI
import android.view.View
import android.view.View.OnScrollChangeListener
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class SystemaOnParentScrollChangeListener(
    systema: SystemaAI,
    tagMapping: Map<String, Int>,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
) : SystemaCompositeListener<OnScrollChangeListener>(), OnScrollChangeListener {

    private val childContainerMap = mutableMapOf<Int, View>()

    init {
        addListener(
            SystemaEventListener(systema, tagMapping, dispatcher, callback)
        )
    }

    fun addChildContainer(recContainer: View) {
        childContainerMap[recContainer.hashCode()] = recContainer
    }

    fun removeChildContainer(recContainer: View) {
        childContainerMap.remove(recContainer.hashCode())
    }

    fun getChildContainers(): List<View> {
        return childContainerMap.values.toList()
    }

    override fun onScrollChange(
        containerParent: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
    ) {
        if (containerParent == null) return
        for (l in getListeners()) {
            if (l is SystemaEventListener) {
                for (entry in childContainerMap.entries) {
                    // Every scroll re-checks every child container. The event listener receives
                    // the child views, not the scroll offsets.
                    l.checkAndTriggerContainShownEvent(entry.value)
                }
            } else {
                l.onScrollChange(containerParent, scrollX, scrollY, oldScrollX, oldScrollY)
            }
        }
    }
}
