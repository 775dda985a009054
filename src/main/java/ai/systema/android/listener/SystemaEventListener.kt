/*
 * Turns Android view callbacks (clicks, adapter item clicks, layout changes, scrolls and window
 * attaches) into Systema tracking calls, reading product id, page URL, rec id and result id from
 * view tags through SystemaTagger with the given tagMapping. Attaching a view sends a page view
 * and then stores its URL, which later events send as the referrer. Clicks and product page views
 * share one remembered product id, so the same id twice in a row is sent once. Layout and scroll
 * callbacks run a visibility check under a mutex and tag views as observed, so a container and its
 * rec-id children are reported once. Each request runs in a new coroutine on the dispatcher, and
 * its outcome goes to the callback through CallbackInvoker.
 */
package ai.systema.android.listener

import ai.systema.android.SystemaTagger
import ai.systema.android.findChildrenBySystemaTags
import ai.systema.android.getSystemaTagVal
import ai.systema.android.getSystemaTagValueFromParentTree
import ai.systema.android.hasSystemaTag
import ai.systema.android.isVisibleOnScreen
import ai.systema.client.SystemaAI
import ai.systema.enums.TrackerEventType
import ai.systema.event.CallbackInvoker
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.prepContainerItem

import android.view.View
import android.widget.AdapterView

import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One instance can be registered as several listener kinds on the same views; tagMapping is passed
 * unchanged to every tag lookup and tag write below.
 */
class SystemaEventListener(
    internal val systema: SystemaAI,
    private val tagMapping: Map<String, Int>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val callback: (Result<HttpResponse>) -> Unit = {}
) : View.OnClickListener, AdapterView.OnItemClickListener,
    View.OnLayoutChangeListener,
    View.OnAttachStateChangeListener, View.OnScrollChangeListener {

    // The product id of the last click or product page view sent by this listener, compared
    // before sending the next one: only a non-blank id equal to the outgoing one suppresses it.
    private var lastProductId: String = ""

    // Serializes container visibility checks so a container is only reported once
    private val containerCheckMutex = Mutex()

    // Sends ItemClicked only when a product id is found for the view; a missing page URL or rec id
    // is sent as an empty string. Any exception from the tag lookups goes to the callback as a
    // failure instead of reaching the caller.
    override fun onClick(v: View?) {
        try {
            val productId = SystemaTagger.getProductId(v, tagMapping)
            productId?.let {
                sendItemClickedEvent(
                    productId,
                    SystemaTagger.getPageUrl(v, tagMapping) ?: "",
                    SystemaTagger.getRecId(v, tagMapping) ?: "",
                    SystemaTagger.getLastPageUrl()
                )
            }
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    // Reuses onClick on the clicked row view, so the tags must be on that row; position and id are
    // not used.
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onClick(view)
    }

    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Layout changes can fire many times; the observed tag set during the check keeps repeats
        // from sending again.
        checkAndTriggerContainShownEvent(v)
    }

    override fun onScrollChange(
        v: View?, scrollX: Int, scrollY: Int,
        oldScrollX: Int, oldScrollY: Int
    ) {
        // Same check as layout changes; every scroll step schedules one coroutine.
        checkAndTriggerContainShownEvent(v)
    }

    // A view with a product id is sent as a product page view through the deduplicating overload;
    // any other view is sent as a plain page view, which has no dedupe.
    override fun onViewAttachedToWindow(v: View) {
        try {
            val productId = SystemaTagger.getProductId(v, tagMapping)
            val url = SystemaTagger.getPageUrl(v, tagMapping) ?: ""
            SystemaLogger.debug("Attached view PageUrl: $url, ProductId: $productId")
            if (productId != null) {
                SystemaLogger.debug("Send PageView (PDP): $productId")
                sendPageViewEvent(
                    productId, url, SystemaTagger.getRecId(v, tagMapping) ?: "",
                    SystemaTagger.getLastPageUrl()
                )
            } else {
                SystemaLogger.debug("Send PageView (Non-PDP) - URL = $url")
                sendPageViewEvent(url, SystemaTagger.getRecId(v, tagMapping) ?: "",
                    SystemaTagger.getLastPageUrl())
            }
            // The last page URL is read as the referrer before this line runs, so the event sent
            // above carries the previous page and only later events carry this URL.
            SystemaTagger.setLastPageUrl(url)
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
    }

    // Drops only consecutive repeats: ids A, A send one event, while A, B, A send three. The id is
    // stored before the request, so a failed send still suppresses the next identical id.
    private fun sendItemClickedEvent(productId: String, url: String = "",
                                     recId: String = "", referrer: String = "") {
        if (lastProductId.isNotBlank() && lastProductId == productId) {
            SystemaLogger.warn("Repeated ItemClicked Event: product_id: $productId, " +
                    "rec_id:$recId url:$url, referrer:$referrer. Skipping this event.")
            return
        }
        lastProductId = productId

        // Each call uses a fresh scope that is tied to no lifecycle. The listener's only reaction
        // to the outcome is the callback.
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.ItemClicked} Event: product_id: $productId, rec_id:$recId url:$url, referrer:$referrer")
            val result = systema.trackItemClicked(productId, url, recId, referrer)
            if (result.isSuccessful()) {
                SystemaLogger.debug("Sent ${TrackerEventType.ItemClicked} Event: ${result.value().status}")
                CallbackInvoker.trackerSuccess(result.value(), callback)
            } else {
                SystemaLogger.error("Error ${TrackerEventType.ItemClicked} Event: ${result.error().localizedMessage}")
                CallbackInvoker.trackerFailure(result.error(), callback)
            }
        }
    }

    // Shares lastProductId with clicks, so clicking product A and then attaching A's page view
    // skips the page view.
    private fun sendPageViewEvent(productId: String, url: String = "",
                                  recId: String = "", referrer: String = "") {
        if (lastProductId.isNotBlank() && lastProductId == productId) {
            SystemaLogger.warn("Repeated ${TrackerEventType.PageView} Event: product_id: $productId, " +
                    "rec_id:$recId url:$url, referrer:$referrer. Skipping this event.")
            return
        }
        lastProductId = productId

        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.PageView} Event (PDP): product_id: $productId, rec_id:$recId url:$url, referrer:$referrer")
            val result = systema.trackPageViewed(productId, url, recId, referrer)
            if (result.isSuccessful()) {
                SystemaLogger.debug("Send ${TrackerEventType.PageView} Event (PDP): ${result.value().status}")
                CallbackInvoker.trackerSuccess(result.value(), callback)
            } else {
                SystemaLogger.error("Error sending ${TrackerEventType.PageView} Event (PDP): ${result.error().localizedMessage}")
                CallbackInvoker.trackerFailure(result.error(), callback)
            }
        }
    }

    // Non-product page views neither check nor change lastProductId.
    private fun sendPageViewEvent(url: String, recId: String, referrer: String) {
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.PageView} Event (Non-PDP): rec_id:$recId url:$url, referrer:$referrer")
            val result = systema.trackPageViewed(url, recId, referrer)
            if (result.isSuccessful()) {
                SystemaLogger.debug("Send ${TrackerEventType.PageView} Event (Non-PDP): ${result.value().status}")
                CallbackInvoker.trackerSuccess(result.value(), callback)
            } else {
                SystemaLogger.error("Error sending ${TrackerEventType.PageView} Event (Non-PDP): ${result.error().localizedMessage}")
                CallbackInvoker.trackerFailure(result.error(), callback)
            }
        }
    }

    // Collects the children of v that carry a systema_rec_id tag. It skips those already observed,
    // marks the rest and turns each distinct rec id into one container item. Example: unobserved
    // children with rec ids r1, r1 and r2 give two items.
    private fun sendContainerShownEvent(v: View, resultId: String) {
        val targetSystemaTags = mapOf(
            "systema_rec_id" to "Any",
        )
        val matchingViews = mutableListOf<View>()
        findChildrenBySystemaTags(v, targetSystemaTags, tagMapping, matchingViews)
        // The sequence is lazy, so marking happens as toSet pulls each child. Because onEach runs
        // before mapNotNull, a child without a rec id is still marked observed.
        val containerList = matchingViews
            .asSequence()
            .filter {
                SystemaTagger.getObserved(it, tagMapping) != "true"
            }
            .onEach {
                SystemaTagger.setObserved(it, tagMapping, true)
            }
            .mapNotNull {
                SystemaTagger.getRecId(it, tagMapping)
            }
            .toSet()
            .map {
                prepContainerItem(it)
            }
        // When every child was already observed or none has a rec id, no event is sent.
        if (containerList.isNotEmpty()) {
            SystemaLogger.debug("Send ContainerShown: $resultId")
            SystemaLogger.debug(containerList.toString())
            val container = ItemContainer(containerList, resultId)
            // The product id comes from the parent tree of v and is sent with the container, which
            // lets a recommendation block on a product page be linked to that product.
            val productIdFromImmediateParent = getSystemaTagValueFromParentTree(
                v, v.id, tagMapping, "systema_product_id"
            )
            CoroutineScope(dispatcher).launch {
                // The container URL is read inside the coroutine, after the send was scheduled.
                val containerUrl = getSystemaTagVal(v, "systema_container_url", tagMapping)
                val result = systema.trackContainerShown(
                    productIdFromImmediateParent, listOf(container), containerUrl, SystemaTagger.getLastPageUrl()
                )
                if (result.isSuccessful()) {
                    SystemaLogger.debug("Sent ${TrackerEventType.ContainerShown}: ${result.value().status}")
                    CallbackInvoker.trackerSuccess(result.value(), callback)
                } else {
                    SystemaLogger.error("Error sending ${TrackerEventType.ContainerShown}: ${result.error().localizedMessage}")
                    CallbackInvoker.trackerFailure(result.error(), callback)
                }
            }
        }
    }

    // Does nothing for a null view. It sends ContainerShown only when the view is visible on
    // screen, has a result id and is not yet observed. The checks run on the dispatcher, one at a
    // time.
    fun checkAndTriggerContainShownEvent(v: View?) {
        CoroutineScope(dispatcher).launch {
            // Holding the lock makes the read and the write of the observed tag one step, so two
            // overlapping checks cannot both send for the same view.
            containerCheckMutex.withLock {
                try {
                    if (v != null) {
                        val isOnScreen = v.isVisibleOnScreen()
                        val resultId = SystemaTagger.getResultId(v, tagMapping)
                        // Counts as observed only when the tag exists and its value is exactly
                        // "true".
                        val hasObserved: Boolean = hasSystemaTag(v, "systema_observed", tagMapping) &&
                                getSystemaTagVal(v, "systema_observed", tagMapping) == "true"
                        SystemaLogger.debug("IsOnScreen: $isOnScreen, resultId: $resultId, hasObserved: $hasObserved")
                        if (isOnScreen &&
                            resultId != null &&
                            !hasObserved
                        ) {
                            // The view is marked before sending, and sendContainerShownEvent
                            // launches its own coroutine, so the network call runs outside the
                            // lock while later checks already see the view as observed.
                            SystemaTagger.setObserved(v, tagMapping, true)
                            sendContainerShownEvent(v, resultId)
                        }
                    }
                } catch (ex: Exception) {
                    CallbackInvoker.trackerFailure(ex, callback)
                }
            }
        }
    }

}
