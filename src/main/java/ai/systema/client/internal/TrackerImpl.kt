/*
 * Turns tracking calls into events, sends them, and reports each outcome as a SystemaResult
 * instead of throwing. For each event type, a suspend method creates a fresh TrackEventBuilder
 * from the shared connector and feeds it the call's arguments. It builds the matching event, hands
 * it to the endpoint method of the same kind, and catches any Exception into an error result. Each
 * suspend method has a callback twin that launches it on applicationDispatcher and passes the
 * outcome to the caller's lambda. No state is kept between calls beyond the two constructor
 * values.
 */
package ai.systema.client.internal

import ai.systema.client.Tracker
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.helper.TrackEventBuilder
import ai.systema.helper.internal.applicationDispatcher
import ai.systema.model.SystemaResult
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.wishlist.WishlistItem

import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only the connector, which goes into every builder, and the endpoint that sends the built
 * events; both are fixed at construction, so one instance can serve any number of calls.
 */
@Suppress("Unused")
internal class TrackerImpl (
    private val connector: Connector,
    private val endpoint: EndpointTracker
) : Tracker {

    /**
     * Nullable productId and referrer go to the builder unchanged, so what the built event holds
     * when they are null is up to TrackEventBuilder; an empty containers list is forwarded as is.
     */
    override suspend fun trackContainerShown(
        productId: String?,
        containers: List<ItemContainer>,
        url: String?,
        referrer: String?
    ): SystemaResult<HttpResponse> {

        // The try covers both building and sending, so a failure in either step becomes an error
        // result rather than an exception for the caller.
        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setContainers(containers)
                .setReferrer(referrer)
                .setUrl(url)
                .buildContainerShownEvent()

            // Reached only when the build step did not throw; no status check is made here, so the
            // HttpResponse is wrapped as a success whatever its status code.
            val response = endpoint.sendContainerShownEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            // CancellationException from kotlinx.coroutines is also an Exception, so a
            // cancellation during sending ends up here as an error result too.
            SystemaResult.error(e)

        }

    }

    /**
     * Returns right after launching, without waiting for the request; the lambda runs later from a
     * coroutine on applicationDispatcher, so it must be fit to run on whatever thread that
     * dispatcher uses.
     */
    @ExperimentalStdlibApi
    override fun trackContainerShown(
        productId: String?,
        containers: List<ItemContainer>,
        url: String?,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) {

        // A new CoroutineScope is built per call and not stored, so the launched work is not bound
        // to the caller's lifetime and nothing in this class can cancel it.
        CoroutineScope(applicationDispatcher).launch {

            val res = trackContainerShown(
                productId,
                containers,
                url,
                referrer
            )

            // The result is rebuilt rather than passed on: a success is unwrapped with value() and
            // rewrapped, a failure with error(), so the lambda gets the same value or exception
            // the suspend call produced.
            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Same flow as trackContainerShown, except that every argument is non-null and a recId goes to
     * the builder in place of a container list; the item-click endpoint sends the event.
     */
    override suspend fun trackItemClicked(productId: String, url: String, recId: String, referrer: String): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setRecId(recId)
                .setReferrer(referrer)
                .setUrl(url)
                .buildItemClickEvent()

            val response = endpoint.sendItemClickEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    /**
     * Forwards its arguments to the suspend version in the same order; url and recId are both
     * String, so swapping them at the call site would not be caught by the compiler.
     */
    @ExperimentalStdlibApi
    override fun trackItemClicked(productId: String, url: String, recId: String, referrer: String, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackItemClicked(
                productId,
                url,
                recId,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Uses the same four setters as trackItemClicked and differs only in the build and send
     * methods, which produce and send a page-view event.
     */
    override suspend fun trackPageViewed(productId: String, url: String, recId: String, referrer: String): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setRecId(recId)
                .setReferrer(referrer)
                .setUrl(url)
                .buildPageViewEvent()

            val response = endpoint.sendPageViewEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    @ExperimentalStdlibApi
    override fun trackPageViewed(productId: String, url: String, recId: String, referrer: String, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackPageViewed(
                productId,
                url,
                recId,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Overload without a product: setProductId is never called, so that field keeps whatever
     * default the builder has, while the same page-view endpoint is used.
     */
    override suspend fun trackPageViewed(url: String, recId: String, referrer: String): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setRecId(recId)
                .setReferrer(referrer)
                .setUrl(url)
                .buildPageViewEvent()

            val response = endpoint.sendPageViewEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    /**
     * Resolves to the three-argument suspend overload by its parameter count, so this path never
     * sets a product id.
     */
    @ExperimentalStdlibApi
    override fun trackPageViewed(url: String, recId: String, referrer: String, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackPageViewed(
                url,
                recId,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Sends a list of cart items along with a product id; referrer may be null here, while url may
     * not.
     */
    override suspend fun trackItemAcquired(productId: String, items: List<CartItem>, url: String, referrer: String?): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setCartItems(items)
                .setReferrer(referrer)
                .setUrl(url)
                .buildCartItemAcquired()

            val response = endpoint.sendCartItemAcquiredEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    @ExperimentalStdlibApi
    override fun trackItemAcquired(productId: String, items: List<CartItem>, url: String, referrer: String?, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackItemAcquired(
                productId,
                items,
                url,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Unlike trackItemAcquired, takes a single CartItem and uses setCartItem, so one relinquish
     * event carries exactly one item.
     */
    override suspend fun trackItemRelinquished(productId: String, item: CartItem, url: String, referrer: String?): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setCartItem(item)
                .setReferrer(referrer)
                .setUrl(url)
                .buildCartItemRelinquished()

            val response = endpoint.sendCartItemRelinquishedEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    @ExperimentalStdlibApi
    override fun trackItemRelinquished(productId: String, item: CartItem, url: String, referrer: String?, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackItemRelinquished(
                productId,
                item,
                url,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Takes no product id; the whole PurchaseOrder goes to the builder, together with url and a
     * nullable referrer.
     */
    override suspend fun trackAcquisitionComplete(
        order: PurchaseOrder,
        url: String,
        referrer: String?
    ): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setPurchaseOrder(order)
                .setReferrer(referrer)
                .setUrl(url)
                .buildCartItemAcquisitionComplete()

            val response = endpoint.sendCartItemAcquisitionCompleteEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    /**
     * Unlike the other callback methods, this one is declared suspend and can only be called from
     * a coroutine, yet it still launches a separate coroutine and returns before the request
     * finishes.
     */
    @ExperimentalStdlibApi
    override suspend fun trackAcquisitionComplete(
        order: PurchaseOrder,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackAcquisitionComplete(
                order,
                url,
                referrer
            )

            // Same rewrapping as in the other callbacks; the lambda receives the result whether
            // the request succeeded or failed.
            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Wishlist counterpart of trackItemAcquired: a list of WishlistItem goes to setWishlistItems,
     * and the wishlist-acquired endpoint sends the event.
     */
    override suspend fun trackWishlistAcquired(productId: String, items: List<WishlistItem>, url: String, referrer: String?): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setWishlistItems(items)
                .setReferrer(referrer)
                .setUrl(url)
                .buildWishlistItemAcquired()

            val response = endpoint.sendWishlistItemAcquiredEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    @ExperimentalStdlibApi
    override fun trackWishlistAcquired(productId: String, items: List<WishlistItem>, url: String, referrer: String?, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackWishlistAcquired(
                productId,
                items,
                url,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

    /**
     * Wishlist counterpart of trackItemRelinquished, carrying a single WishlistItem per event.
     */
    override suspend fun trackWishlistRelinquished(productId: String, item: WishlistItem, url: String, referrer: String?): SystemaResult<HttpResponse> {

        return try {

            val event = TrackEventBuilder(connector)
                .setProductId(productId)
                .setWishlistItem(item)
                .setReferrer(referrer)
                .setUrl(url)
                .buildWishlistItemRelinquished()

            val response = endpoint.sendWishlistItemRelinquishedEvent(event)

            SystemaResult.success(response)

        } catch (e: Exception) {

            SystemaResult.error(e)

        }

    }

    /**
     * The lambda is invoked inside the launched coroutine; if it throws, the exception escapes
     * that coroutine instead of reaching the caller, who has already returned.
     */
    @ExperimentalStdlibApi
    override fun trackWishlistRelinquished(productId: String, item: WishlistItem, url: String, referrer: String?, result: (SystemaResult<HttpResponse>) -> Unit) {

        CoroutineScope(applicationDispatcher).launch {

            val res = trackWishlistRelinquished(
                productId,
                item,
                url,
                referrer
            )

            if (res.isSuccessful()) {

                result(SystemaResult.success(res.value()))

            } else {

                result(SystemaResult.error(res.error()))

            }

        }

    }

}
