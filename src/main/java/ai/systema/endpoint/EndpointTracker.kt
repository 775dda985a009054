/*
 * Declares the tracking calls as suspend functions, one per event class. They cover page views,
 * item clicks, container shown, cart and wishlist acquired and relinquished events, and cart
 * acquisition complete. Each call returns the raw Ktor HttpResponse rather than a parsed model, so
 * callers read the status and body themselves. The factory of the same name passes a Connector to
 * EndpointTrackerImpl.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointTrackerImpl
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import io.ktor.client.statement.HttpResponse

/**
 * Contract for the tracker endpoints (page views, item clicks, container
 * impressions, cart and wishlist lifecycle events).
 *
 * Every method has the same `(event, requestOptions?)` signature, where
 * `requestOptions` defaults to `null`, and returns the raw [HttpResponse].
 */
interface EndpointTracker {

    /**
     * Each event has its own parameter type, so the method is picked by the event class, and
     * passing the wrong event fails at compile time rather than at runtime.
     */
    suspend fun sendPageViewEvent(
        event: PageViewEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    suspend fun sendItemClickEvent(
        event: ItemClickEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    suspend fun sendContainerShownEvent(
        event: ContainerShownEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    /**
     * Cart calls come in three kinds: acquired, relinquished and acquisition complete. The
     * wishlist has only the first two.
     */
    suspend fun sendCartItemAcquiredEvent(
        event: CartItemAcquiredEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    suspend fun sendCartItemRelinquishedEvent(
        event: CartItemRelinquishedEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    suspend fun sendCartItemAcquisitionCompleteEvent(
        event: CartItemAcquisitionCompleteEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    /**
     * Wishlist events use classes separate from the cart events, so a cart event cannot be sent
     * through these methods.
     */
    suspend fun sendWishlistItemAcquiredEvent(
        event: WishlistItemAcquiredEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse

    suspend fun sendWishlistItemRelinquishedEvent(
        event: WishlistItemRelinquishedEvent,
        requestOptions: RequestOptions? = null
    ): HttpResponse
}

/** Creates the default [EndpointTracker] implementation, backed by [EndpointTrackerImpl]. */
fun EndpointTracker(connector: Connector): EndpointTracker =
    EndpointTrackerImpl(connector)
