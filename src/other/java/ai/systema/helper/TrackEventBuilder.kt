/*
 * Builds tracker event objects for views, clicks, cart, wishlist and purchase actions by combining
 * values gathered through chained setters with credential and client-user data read from the
 * Connector. A caller creates the builder, calls the setters it needs (each returns the same
 * instance), then calls one suspend build function. Each build function first calls
 * refreshDynamicConfig, then reads credentials and clientUser, takes one sequence value from
 * nextSeq, and returns the event. Events from one builder share its eventDate and the fixed
 * version tag "0.1.0.Mobile". The cart, wishlist and purchase builders force-unwrap their item or
 * order field, so the matching setter must run first.
 */
package ai.systema.helper

import ai.systema.connection.internal.Connector
import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import ai.systema.model.tracker.curTrackEventDate
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItem
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent

/**
 * One instance accumulates state through the setters and can build several events. eventDate is
 * stored once at construction, so every event built by the same instance carries the same
 * eventDate.
 */
class TrackEventBuilder(private val connector: Connector, private val eventDate: TrackEventDate = curTrackEventDate) {

    /**
     * Unset string fields stay "" and are sent as "". The exception is productId in the
     * container-shown and page-view events, which fall back to the event's default.
     */
    private var productId: String = ""
    /**
     * recId is passed only by the item-click and page-view builders; every other builder leaves it
     * out.
     */
    private var recId: String = ""
    /**
     * referrer and url are passed by every build function, so an unset value goes out as "" in all
     * events.
     */
    private var referrer: String = ""
    private var url: String = ""
    /**
     * Read only by buildContainerShownEvent, which passes it through as is, including null.
     */
    private var itemContainers: List<ItemContainer>? = null
    /**
     * cartItem and cartItems are separate fields: buildCartItemRelinquished reads only the single
     * item and buildCartItemAcquired reads only the list, so setting one does not satisfy the
     * other.
     */
    private var cartItem: CartItem? = null
    private var cartItems: List<CartItem>? = null
    /**
     * The wishlist and purchase-order fields below are each read by exactly one build function,
     * which force-unwraps it.
     */
    private var wishlistItem: WishlistItem? = null
    private var wishlistItems: List<WishlistItem>? = null
    private var purchaseOrder: PurchaseOrder? = null

    internal fun setProductId(productId: String?): TrackEventBuilder {
        // A null argument leaves the current value unchanged. The value is trimmed, so "  p1 " is
        // stored as "p1". Whitespace-only input becomes "", which the productId checks treat as
        // absent.
        productId?.let { this.productId = it.trim() }
        return this
    }

    /**
     * Follows the same null and trim rule as setProductId. Because null never clears the field, a
     * reused builder keeps its last non-null value; passing "" or only spaces resets it to "".
     */
    internal fun setRecId(recId: String?): TrackEventBuilder {
        recId?.let { this.recId = it.trim() }
        return this
    }

    internal fun setReferrer(referrer: String?): TrackEventBuilder {
        referrer?.let { this.referrer = it.trim() }
        return this
    }

    internal fun setUrl(url: String?): TrackEventBuilder {
        url?.let { this.url = it.trim() }
        return this
    }

    /**
     * Unlike the string setters, a null argument here overwrites the field, so passing null clears
     * an earlier list. The list reference is stored as given.
     */
    internal fun setContainers(containers: List<ItemContainer>?): TrackEventBuilder {
        this.itemContainers = containers
        return this
    }

    /**
     * A null item clears the field, after which buildCartItemRelinquished throws
     * NullPointerException.
     */
    internal fun setCartItem(item: CartItem?): TrackEventBuilder {
        this.cartItem = item
        return this
    }

    /**
     * A null list clears the field, after which buildCartItemAcquired throws NullPointerException;
     * an empty list is stored and passed on unchanged.
     */
    internal fun setCartItems(items: List<CartItem>?): TrackEventBuilder {
        this.cartItems = items
        return this
    }

    internal fun setWishlistItem(item: WishlistItem?): TrackEventBuilder {
        this.wishlistItem = item
        return this
    }

    internal fun setWishlistItems(items: List<WishlistItem>?): TrackEventBuilder {
        this.wishlistItems = items
        return this
    }

    /**
     * A null order clears the field, so buildCartItemAcquisitionComplete will then throw.
     */
    internal fun setPurchaseOrder(purchaseOrder: PurchaseOrder?): TrackEventBuilder {
        this.purchaseOrder = purchaseOrder
        return this
    }

    internal suspend fun buildContainerShownEvent(): ContainerShownEvent {
        // refreshDynamicConfig() completes before any credential or client-user field is read.
        with(connector) {
            refreshDynamicConfig()
            // Because setProductId trims its input, a product id of only spaces also takes the
            // branch without productId.
            return if (productId != "") {
                // Each build calls nextSeq() exactly once, so every event built, including a
                // discarded one, takes its own sequence value.
                ContainerShownEvent(
                    clientId = connector.credentials.clientID.basic,
                    environment = connector.credentials.environment.value,
                    fingerprint = connector.clientUser.fingerprint,
                    sessionId = connector.clientUser.sessionId,
                    userAgent = connector.clientUser.userAgent,
                    userName = connector.clientUser.userIdHash,
                    sequence = connector.clientUser.nextSeq(),
                    type = TrackerEventType.ContainerShown,
                    productId = productId,
                    referrer = referrer,
                    url = url,
                    eventDate = eventDate,
                    containers = itemContainers,
                    version = "0.1.0.Mobile"
                )
            } else {
                // Without a product id the event keeps its default productId
                ContainerShownEvent(
                    clientId = connector.credentials.clientID.basic,
                    environment = connector.credentials.environment.value,
                    fingerprint = connector.clientUser.fingerprint,
                    sessionId = connector.clientUser.sessionId,
                    userAgent = connector.clientUser.userAgent,
                    userName = connector.clientUser.userIdHash,
                    sequence = connector.clientUser.nextSeq(),
                    type = TrackerEventType.ContainerShown,
                    referrer = referrer,
                    url = url,
                    eventDate = eventDate,
                    containers = itemContainers,
                    version = "0.1.0.Mobile"
                )
            }
        }
    }

    internal suspend fun buildItemClickEvent(): ItemClickEvent {
        // with(connector) lets refreshDynamicConfig resolve on the connector; the field reads
        // below still name connector explicitly, so they would behave the same outside the with
        // block.
        with(connector) {
            refreshDynamicConfig()
            // Here productId is always passed, so an unset product id is sent as "" rather than
            // the event's default.
            return ItemClickEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                productId = productId,
                recId = recId,
                type = TrackerEventType.ItemClicked,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                version = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Only productId differs between the two branches; recId, referrer and url are passed in both,
     * so an unset recId still goes out as "".
     */
    internal suspend fun buildPageViewEvent(): PageViewEvent {
        with(connector) {
            refreshDynamicConfig()
            // For example, setProductId("  ") stores "", so this test fails and the event keeps
            // its default productId, while setProductId(" p1 ") stores "p1" and takes the first
            // branch.
            return if (productId != "") {
                PageViewEvent(
                    clientId = connector.credentials.clientID.basic,
                    environment = connector.credentials.environment.value,
                    fingerprint = connector.clientUser.fingerprint,
                    sessionId = connector.clientUser.sessionId,
                    userAgent = connector.clientUser.userAgent,
                    userName = connector.clientUser.userIdHash,
                    sequence = connector.clientUser.nextSeq(),
                    productId = productId,
                    recId = recId,
                    type = TrackerEventType.PageView,
                    referrer = referrer,
                    url = url,
                    eventDate = eventDate,
                    version = "0.1.0.Mobile"
                )
            } else {
                // Without a product id the event keeps its default productId
                PageViewEvent(
                    clientId = connector.credentials.clientID.basic,
                    environment = connector.credentials.environment.value,
                    fingerprint = connector.clientUser.fingerprint,
                    sessionId = connector.clientUser.sessionId,
                    userAgent = connector.clientUser.userAgent,
                    userName = connector.clientUser.userIdHash,
                    sequence = connector.clientUser.nextSeq(),
                    recId = recId,
                    type = TrackerEventType.PageView,
                    referrer = referrer,
                    url = url,
                    eventDate = eventDate,
                    version = "0.1.0.Mobile"
                )
            }
        }
    }

    /**
     * Requires setCartItems with a non-null list; cartItems!! throws NullPointerException
     * otherwise, even if setCartItem was called.
     */
    internal suspend fun buildCartItemAcquired(): CartItemAcquiredEvent {
        with(connector) {
            refreshDynamicConfig()
            // productId is always passed here, so an unset product id goes out as "" rather than
            // the event's default.
            return CartItemAcquiredEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                type = TrackerEventType.AddToCart,
                productId = productId,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                items = cartItems!!,
                version = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setCartItem with a non-null item; a list set through setCartItems is ignored, and a
     * missing item throws NullPointerException.
     */
    internal suspend fun buildCartItemRelinquished(): CartItemRelinquishedEvent {
        with(connector) {
            refreshDynamicConfig()
            return CartItemRelinquishedEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                type = TrackerEventType.RemoveFromCart,
                productId = productId,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                item = cartItem!!,
                version = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setPurchaseOrder with a non-null order; a missing order throws
     * NullPointerException. This event carries no productId, so any product id set on the builder
     * is ignored.
     */
    internal suspend fun buildCartItemAcquisitionComplete(): CartItemAcquisitionCompleteEvent {
        with(connector) {
            refreshDynamicConfig()
            // Named arguments are evaluated in the order written, so nextSeq() runs before
            // purchaseOrder!!. A build that fails on a missing order has therefore already taken a
            // sequence value, leaving a gap in the sequence. If refreshDynamicConfig throws,
            // nextSeq is never reached.
            return CartItemAcquisitionCompleteEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                type = TrackerEventType.Purchase,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                order = purchaseOrder!!,
                version = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setWishlistItems with a non-null list. Otherwise wishlistItems!! throws
     * NullPointerException.
     */
    internal suspend fun buildWishlistItemAcquired(): WishlistItemAcquiredEvent {
        with(connector) {
            refreshDynamicConfig()
            // As with the purchase event, sequence is evaluated before wishlistItems!!, so a
            // missing list throws only after a sequence value has been taken. An empty list is
            // passed through unchanged.
            return WishlistItemAcquiredEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                type = TrackerEventType.AddToWishlist,
                productId = productId,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                items = wishlistItems!!,
                version = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setWishlistItem with a single non-null item. Otherwise wishlistItem!! throws
     * NullPointerException.
     */
    internal suspend fun buildWishlistItemRelinquished(): WishlistItemRelinquishedEvent {
        with(connector) {
            refreshDynamicConfig()
            // productId is passed alongside the item, so an unset product id goes out as "" even
            // though the item is present.
            return WishlistItemRelinquishedEvent(
                clientId = connector.credentials.clientID.basic,
                environment = connector.credentials.environment.value,
                fingerprint = connector.clientUser.fingerprint,
                sessionId = connector.clientUser.sessionId,
                userAgent = connector.clientUser.userAgent,
                userName = connector.clientUser.userIdHash,
                sequence = connector.clientUser.nextSeq(),
                type = TrackerEventType.RemoveFromWishlist,
                productId = productId,
                referrer = referrer,
                url = url,
                eventDate = eventDate,
                item = wishlistItem!!,
                version = "0.1.0.Mobile"
            )
        }
    }
}
