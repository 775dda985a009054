/*
 * Turns a click on a tagged product view into a remove-from-cart tracking call for a single item.
 * onClick gathers the product id and page URL from the view's tags, takes the referrer from
 * SystemaTagger and the item from getItem. sendRemoveFromCartEvent then reports them on a
 * background coroutine. Both errors raised before the launch and failed responses are passed to
 * callback as failures.
 */
package ai.systema.android.listener.cart

import ai.systema.android.SystemaTagger
import ai.systema.client.SystemaAI
import ai.systema.enums.TrackerEventType
import ai.systema.event.CallbackInvoker
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.tracker.cart.CartItem
import android.view.View
import android.view.View.OnClickListener
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RemoveFromCartListener(
    internal val systema: SystemaAI,
    private val getItem: () -> CartItem,
    private val tagMapping: Map<String, Int>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val callback: (Result<HttpResponse>) -> Unit

) : OnClickListener {

    override fun onClick(view: View?) {
        try {
            val productId = SystemaTagger.getProductId(view, tagMapping)
                ?: throw IllegalArgumentException("ProductId is not found")

            val item = getItem()
            val url = SystemaTagger.getPageUrl(view, tagMapping) ?: ""
            val referrer = SystemaTagger.getLastPageUrl()
            // Post the cart event to system
            sendRemoveFromCartEvent(productId, item, url, referrer)
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendRemoveFromCartEvent(productId: String, item: CartItem, url: String, referrer: String?) {
        // This launches in a new scope on dispatcher, so onClick returns immediately and the
        // result callback arrives later on that dispatcher's thread.
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.RemoveFromCart} Event: product_id: $productId, url:$url")
            val result = systema.trackItemRelinquished(productId, item, url, referrer)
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
