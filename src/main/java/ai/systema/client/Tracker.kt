/*
 * Declares the event-tracking contract and a factory that builds it from a connector and a tracker
 * endpoint made from that same connector. Each event comes in two forms: a suspend call that
 * returns the HTTP response wrapped in a result, and a callback call that hands that result to a
 * lambda. The events cover containers shown, page views, clicks, cart and wishlist additions and
 * removals, and completed orders.
 */
package ai.systema.client

import ai.systema.client.internal.TrackerImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.model.SystemaResult
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.wishlist.WishlistItem
import io.ktor.client.statement.HttpResponse

interface Tracker {

    /**
     * productId defaults to null and url and referrer default to empty strings, but all three stay
     * nullable, so callers may still pass null explicitly.
     */
    suspend fun trackContainerShown(productId: String? = null, containers: List<ItemContainer>, url: String? = "", referrer: String? = ""): SystemaResult<HttpResponse>
    fun trackContainerShown(productId: String? = null, containers: List<ItemContainer>, url: String? = "", referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackPageViewed(productId: String, url: String = "", recId: String = "", referrer: String = ""): SystemaResult<HttpResponse>
    fun trackPageViewed(productId: String, url: String = "", recId: String = "", referrer: String = "", result: (SystemaResult<HttpResponse>) -> Unit)

    /**
     * This overload has no product id. A call with no arguments, or with only named url, recId or
     * referrer, resolves here because the overload above requires productId.
     */
    suspend fun trackPageViewed(url: String = "", recId: String = "", referrer: String = ""): SystemaResult<HttpResponse>
    fun trackPageViewed(url: String = "", recId: String = "", referrer: String = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackItemClicked(productId: String, url: String = "", recId: String = "", referrer: String = ""): SystemaResult<HttpResponse>
    fun trackItemClicked(productId: String, url: String = "", recId: String = "", referrer: String = "", result: (SystemaResult<HttpResponse>) -> Unit)

    /**
     * Unlike the view and click events, url has no default from here on, so callers must always
     * pass it.
     */
    suspend fun trackItemAcquired(productId: String, items: List<CartItem>, url: String, referrer: String? = ""): SystemaResult<HttpResponse>
    fun trackItemAcquired(productId: String, items: List<CartItem>, url: String, referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackItemRelinquished(productId: String, item: CartItem, url: String, referrer: String? = ""): SystemaResult<HttpResponse>
    fun trackItemRelinquished(productId: String, item: CartItem, url: String, referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackAcquisitionComplete(order: PurchaseOrder, url: String, referrer: String? = ""): SystemaResult<HttpResponse>
    /**
     * This callback form is also marked suspend, unlike the other callback overloads, so it can
     * only be called from a coroutine.
     */
    suspend fun trackAcquisitionComplete(order: PurchaseOrder, url: String, referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackWishlistAcquired(productId: String, items: List<WishlistItem>, url: String, referrer: String? = ""): SystemaResult<HttpResponse>
    fun trackWishlistAcquired(productId: String, items: List<WishlistItem>, url: String, referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)

    suspend fun trackWishlistRelinquished(productId: String, item: WishlistItem, url: String, referrer: String? = ""): SystemaResult<HttpResponse>
    fun trackWishlistRelinquished(productId: String, item: WishlistItem, url: String, referrer: String? = "", result: (SystemaResult<HttpResponse>) -> Unit)
}

fun Tracker(connector: Connector) : Tracker = TrackerImpl(connector, EndpointTracker(connector))
