/*
 * Turns a click on a tagged product view into an add-to-cart tracking call. onClick reads the
 * product id and page URL from the view's tags, uses the previous page URL as the referrer and
 * asks getItems for the cart contents. sendItemAcquiredEvent then posts all of this on a
 * coroutine. Every outcome reaches callback through CallbackInvoker, including a missing tag or an
 * exception from getItems.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

class AddToCartListener(
    internal val systema: SystemaAI,
    private val getItems: () -> List<CartItem>,
    private val tagMapping: Map<String, Int>,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val callback: (Result<HttpResponse>) -> Unit

    ) : OnClickListener {

    override fun onClick(view: View?) {
        try {
            // Get current product and cart information
            val productId = SystemaTagger.getProductId(view, tagMapping)
                ?: throw IllegalArgumentException("systema_product_id tag is not found")

            // A missing page URL is sent as an empty string rather than failing the click.
            val url = SystemaTagger.getPageUrl(view, tagMapping) ?: ""
            val referrer = SystemaTagger.getLastPageUrl()
            // getItems is called before the coroutine starts, so it captures the cart as it is at
            // click time.
            val cartItems = getItems()
            // Post the cart event to system
            sendItemAcquiredEvent(productId, cartItems, url, referrer)

        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendItemAcquiredEvent(productId: String, cartItems: List<CartItem>, url: String, referrer: String?) {
        // A new scope is created for each click, so onClick returns at once. The success or
        // failure callback then runs on dispatcher's thread, which is IO by default, not the main
        // thread.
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
