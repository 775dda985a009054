/*
 * Turns a click on a tagged view into an add-to-cart tracking event. onClick reads the product id,
 * page URL and referrer from the view's tags through the tag mapping, and takes the current cart
 * items from the supplied lambda. It then starts a coroutine that calls trackItemAcquired. Errors
 * while reading tags, and the success or failure of the request, are passed to the caller through
 * the callback.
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

class AddToCartListener(
    private val systema: SystemaAI,
    private val getItems: ()-> List<CartItem>,
    private val tagMapping: Map<String, Int>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callback: (result: Result<HttpResponse>) -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            // If there is no product id, the click stops here. The thrown exception is caught
            // below and passed to the callback, so no event is sent.
            val productId = SystemaTagger.getProductId(v, tagMapping) ?: throw IllegalArgumentException("systema_product_id tag is not found")
            // A missing URL or referrer becomes an empty string instead of causing a failure.
            val url = SystemaTagger.getPageUrl(v, tagMapping) ?: ""
            val referrer = SystemaTagger.getReferrerUrl(v, tagMapping) ?: ""
            // The cart items are read at click time on the calling thread, before any dispatcher
            // switch.
            val cartItems = getItems()

            sendItemAcquiredEvent(productId, cartItems, url, referrer)
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendItemAcquiredEvent(
        productId: String,
        cartItems: List<CartItem>,
        url: String,
        referrer: String,
    ) {
        // Each click creates a new scope that nothing keeps or cancels. The request runs on the
        // dispatcher (IO by default) and onClick returns at once.
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Sending ${TrackerEventType.AddToCart} Event: product_id: $productId, url:$url")
            val result = systema.trackItemAcquired(productId, cartItems, url, referrer)

            if (result.isSuccessful()) {
                SystemaLogger.debug("Sent ${TrackerEventType.AddToCart} Event: ${result.value().status}")
                CallbackInvoker.trackerSuccess(result.value(), callback)
            } else {
                SystemaLogger.error("Error ${TrackerEventType.AddToCart}: ${result.error().localizedMessage}")
                CallbackInvoker.trackerFailure(result.error(), callback)
            }
        }
    }
}
