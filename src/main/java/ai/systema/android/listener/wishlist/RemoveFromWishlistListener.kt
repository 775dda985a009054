/*
 * Click listener that reports removing one item from a wishlist: it reads the product id, page URL
 * and referrer from the clicked view's tags, takes the item from getItem, and sends a
 * wishlist-relinquished event through SystemaAI. The work before the request is synchronous, and
 * the request runs in a coroutine on the given dispatcher. Its result, or any exception thrown
 * before launch, goes to the callback through CallbackInvoker.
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

class RemoveFromWishlistListener(
    internal val systema: SystemaAI,
    private val getItem: () -> WishlistItem,
    private val tagMapping: Map<String, Int>,     // tag map
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val callback: (Result<HttpResponse>) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            // Without a product id, nothing is sent; the exception is passed to the callback as a
            // failure.
            val productId = SystemaTagger.getProductId(view, tagMapping) ?: throw IllegalArgumentException("ProductId is not found")
            // getItem runs before the URL tags are read, so an exception from it also ends in the
            // callback.
            val item = getItem()
            val url = SystemaTagger.getPageUrl(view, tagMapping) ?: ""
            val referrer = SystemaTagger.getReferrerUrl(view, tagMapping) ?: ""
            sendRemoveFromWishlistEvent(productId, item, url, referrer)
        } catch (ex: Exception) {
            CallbackInvoker.trackerFailure(ex, callback)
        }
    }

    private fun sendRemoveFromWishlistEvent(productId: String, item: WishlistItem, url: String, referrer: String) {
        // A new unscoped coroutine per click means onClick does not wait, and the callback is
        // reached from the dispatcher's thread.
        CoroutineScope(dispatcher).launch {
            SystemaLogger.debug("Send ${TrackerEventType.RemoveFromWishlist} Event: product_id: $productId, url:$url")
            // apply lets isSuccessful, value and error refer to the result returned by
            // trackWishlistRelinquished.
            systema.trackWishlistRelinquished(productId, item, url, referrer).apply {
                if (isSuccessful()) {
                    SystemaLogger.debug("Sent ${TrackerEventType.RemoveFromWishlist} Event: ${value().status}")
                    CallbackInvoker.trackerSuccess(value(), callback)
                } else {
                    SystemaLogger.error("Error ${TrackerEventType.RemoveFromWishlist}: ${error().localizedMessage}")
                    CallbackInvoker.trackerFailure(error(), callback)
                }
            }
        }
    }
}
