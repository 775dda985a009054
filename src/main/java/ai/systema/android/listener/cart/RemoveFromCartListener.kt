/*
 * Turns a click on a tagged view into a remove-from-cart tracking event. onClick reads the product
 * id, URL and referrer from the view's tags through the tag mapping, and takes the single removed
 * item from the supplied lambda. It then starts a coroutine that calls trackItemRelinquished. Tag
 * lookup errors and request outcomes reach the caller through the callback.
 */
package ai.systema.android.listener.cart

import ai.systema.android.SystemaTagger
import ai.systema.client.SystemaAI
import ai.systema.enums.TrackerEventType
import ai.systema.event.CallbackInvoker
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.tracker.cart.CartItem
import android.view.View
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RemoveFromCartListener(
    private val systema: SystemaAI,
    private val getItem: ()-> CartItem,
    private val tagMapping: Map<String, Int>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callback: (result: Result<HttpResponse>) -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            // A missing product id throws here. The catch below hands the exception to the
            // callback, and getItem is never called.
            val productId = SystemaTagger.getProductId(v, tagMapping) ?: throw IllegalArgumentException("ProductId is not found")
            val item = getItem()
            val url = SystemaTagger.getPageUrl(v, tagMapping)
            val referrer = SystemaTagger.getReferrerUrl(v, tagMapping)

            // A null URL or referrer is replaced with an empty string here rather than at lookup.
            sendRemoveFromCartEvent(productId, item, url ?: "", referrer ?: "")
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendRemoveFromCartEvent(
        productId: String,
        item: CartItem,
        url: String,
        referrer: String,
    ) {
        // A fresh, untracked scope is created on each click, so the request runs off the calling
        // thread and onClick returns immediately.
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.RemoveFromCart} Event: product_id: $productId, url:$url")
            val result = systema.trackItemRelinquished(productId, item, url, referrer)
            // Both branches finish by handing either the response or the error to the callback.
            if (result.isSuccessful()) {
                SystemaLogger.debug("Sent ${TrackerEventType.RemoveFromCart} Event: ${result.value().status}")
                CallbackInvoker.trackerSuccess(result.value(), callback)
            } else {
                SystemaLogger.error("Error ${TrackerEventType.RemoveFromCart}: ${result.error().localizedMessage}")
                CallbackInvoker.trackerFailure(result.error(), callback)
            }
        }
    }
}
