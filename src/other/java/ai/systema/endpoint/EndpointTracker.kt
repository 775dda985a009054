/*
 * Declares suspend functions that send one tracking event each, covering page views, clicks,
 * container displays, cart changes and wishlist changes. Unlike the search and recommendation
 * endpoints, every call returns the raw Ktor HttpResponse, so callers must read the status and
 * body themselves. An omitted RequestOptions argument becomes a new instance per call, and
 * implementations inherit that default.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent

import io.ktor.client.statement.HttpResponse

@Suppress("unused")
interface EndpointTracker {
    /**
     * View-related events: page views, item clicks and containers being shown.
     */
    suspend fun sendPageViewEvent(event: PageViewEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
    suspend fun sendItemClickEvent(event: ItemClickEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
    suspend fun sendContainerShownEvent(event: ContainerShownEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse

    /**
     * Cart events cover adding, removing and completing the acquisition of items, each with its
     * own event type.
     */
    suspend fun sendCartItemAcquiredEvent(event: CartItemAcquiredEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
    suspend fun sendCartItemRelinquishedEvent(event: CartItemRelinquishedEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
    suspend fun sendCartItemAcquisitionCompleteEvent(event: CartItemAcquisitionCompleteEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse

    /**
     * Wishlist events mirror the cart add and remove pair, without a completion event.
     */
    suspend fun sendWishlistItemAcquiredEvent(event: WishlistItemAcquiredEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
    suspend fun sendWishlistItemRelinquishedEvent(event: WishlistItemRelinquishedEvent, requestOptions: RequestOptions = RequestOptions()): HttpResponse
}
