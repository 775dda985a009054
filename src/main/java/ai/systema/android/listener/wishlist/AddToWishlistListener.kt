/*
 * Click listener that reports adding to a wishlist: it reads the product id, page URL and referrer
 * from the clicked view's tags through the tag mapping, gathers items from getItems, and sends a
 * wishlist-acquired event through SystemaAI. Tag reading and item gathering run synchronously in
 * onClick, while the request runs in a coroutine on the given dispatcher. Failures before launch
 * and the request's result both reach the callback through CallbackInvoker.
 */
package ai.systema.android.listener.wishlist

import ai.systema.android.SystemaTagger
import ai.systema.client.SystemaAI
import ai.systema.enums.TrackerEventType
import ai.systema.event.CallbackInvoker
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.tracker.wishlist.WishlistItem
import android.view.View
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddToWishlistListener(
    internal val systema: SystemaAI,
    private val getItems: () -> List<WishlistItem>,
    private val tagMapping: Map<String, Int>,     // tag map
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val callback: (Result<HttpResponse>) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            // A missing product id throws, so the catch below hands it to the callback as a
            // failure and no event is sent.
            val productId = SystemaTagger.getProductId(view, tagMapping) ?: throw IllegalArgumentException("systema_product_id tag is not found")
            // URL and referrer are optional; a missing tag becomes an empty string.
            val url = SystemaTagger.getPageUrl(view, tagMapping) ?: ""
            val referrer = SystemaTagger.getReferrerUrl(view, tagMapping) ?: ""
            val items = getItems()
            sendWishlistItemAcquiredEvent(productId, items, url, referrer)
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendWishlistItemAcquiredEvent(productId: String, items: List<WishlistItem>, url: String, referrer: String) {
        // Each click creates a fresh scope tied to no lifecycle, so onClick returns before the
        // request finishes and CallbackInvoker is called from the dispatcher (IO by default).
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.AddToWishlist} Event: product_id: $productId, url:$url")
            systema.trackWishlistAcquired(productId, items, url, referrer).apply {
                if (isSuccessful()) {
                    SystemaLogger.debug("Sent ${TrackerEventType.AddToWishlist} Event: ${value().status}")
                    CallbackInvoker.trackerSuccess(value(), callback)
                } else {
                    SystemaLogger.error("Error ${TrackerEventType.AddToWishlist}: ${error().localizedMessage}")
                    CallbackInvoker.trackerFailure(error(), callback)
                }
            }
        }
    }
}
