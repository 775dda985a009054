/*
 * Collects tracking details through chained setters and turns them into one tracker event object
 * per build call. Each setter stores its value and returns the same builder, so calls can be
 * chained before a single build. Each build method first refreshes the connector's dynamic config.
 * It then copies the client credentials and the client user's identity fields, takes the next
 * sequence number, and stamps the event with the date fixed when the builder was created. Builds
 * that carry cart, wishlist or order data need the matching setter to have received a non-null
 * value first; otherwise they throw.
 */
package ai.systema.helper

import ai.systema.connection.internal.Connector
import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import ai.systema.model.tracker.getCurTrackEventDate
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
 * The default eventDate is evaluated once, when the constructor runs, so every event built by one
 * instance shares that date even if it is built much later.
 */
class TrackEventBuilder(
    private val connector: Connector,
    private val eventDate: TrackEventDate = getCurTrackEventDate()
) {
    /**
     * These four strings start empty and stay empty unless a non-null value is set; the
     * container-shown and page-view builders treat an empty productId as absent.
     */
    private var productId: String = ""
    private var recId: String = ""
    private var referrer = ""
    private var url: String = ""

    /**
     * May stay null; it is passed unchanged to ContainerShownEvent, the only event that uses it.
     */
    private var containers: List<ItemContainer>? = null

    /**
     * cartItem feeds only the cart-removal event, while cartItems feeds only the cart-add event.
     */
    private var cartItem: CartItem? = null
    private var cartItems: List<CartItem>? = null

    /**
     * wishlistItem feeds only the wishlist-removal event, while wishlistItems feeds only the
     * wishlist-add event.
     */
    private var wishlistItem: WishlistItem? = null
    private var wishlistItems: List<WishlistItem>? = null

    /**
     * Required by the purchase event and ignored by every other build.
     */
    private var purchaseOrder: PurchaseOrder? = null

    /**
     * A null argument keeps the previous value. Otherwise the value is trimmed, so " 42 " becomes
     * "42", and a blank string becomes "", which the builders treat as no productId.
     */
    internal fun setProductId(productId: String?): TrackEventBuilder {
        productId?.let { this.productId = it.trim() }
        return this
    }

    /**
     * Same null-keeps-previous and trimming rule as setProductId; the item-click and page-view
     * events send recId.
     */
    internal fun setRecId(recId: String?): TrackEventBuilder {
        recId?.let { this.recId = it.trim() }
        return this
    }

    /**
     * Null keeps the earlier referrer; otherwise the trimmed value is sent with every event type.
     */
    internal fun setReferrer(referrer: String?): TrackEventBuilder {
        referrer?.let { this.referrer = it.trim() }
        return this
    }

    /**
     * Null keeps the earlier url; otherwise the trimmed value is sent with every event type.
     */
    internal fun setUrl(url: String?): TrackEventBuilder {
        url?.let { this.url = it.trim() }
        return this
    }

    /**
     * Unlike the string setters, passing null here clears a value set earlier.
     */
    internal fun setContainers(containers: List<ItemContainer>?): TrackEventBuilder {
        this.containers = containers
        return this
    }

    /**
     * Passing null clears the item, and buildCartItemRelinquished will then throw.
     */
    internal fun setCartItem(item: CartItem?): TrackEventBuilder {
        this.cartItem = item
        return this
    }

    /**
     * Passing null clears the list, and buildCartItemAcquired will then throw.
     */
    internal fun setCartItems(items: List<CartItem>?): TrackEventBuilder {
        this.cartItems = items
        return this
    }

    /**
     * Passing null clears the item, and buildWishlistItemRelinquished will then throw.
     */
    internal fun setWishlistItem(item: WishlistItem?): TrackEventBuilder {
        this.wishlistItem = item
        return this
    }

    /**
     * Passing null clears the list, and buildWishlistItemAcquired will then throw.
     */
    internal fun setWishlistItems(items: List<WishlistItem>?): TrackEventBuilder {
        this.wishlistItems = items
        return this
    }

    /**
     * Passing null clears the order, and buildCartItemAcquisitionComplete will then throw.
     */
    internal fun setPurchaseOrder(purchaseOrder: PurchaseOrder?): TrackEventBuilder {
        this.purchaseOrder = purchaseOrder
        return this
    }

    /**
     * Every build* call refreshes the connector's dynamic config first, so credentials and
     * clientUser are read only after it completes.
     */
    internal suspend fun buildContainerShownEvent(): ContainerShownEvent {
        // If this refresh throws, nothing below runs, so no sequence number is used up.
        connector.refreshDynamicConfig()

        // An empty productId is left to the event's default value
        return if (productId != "") {
            // nextSeq() is called exactly once per built event, in whichever branch runs.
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
                containers = containers,
                version = "0.1.0rc1.Mobile",
            )
        } else {
            // Only productId differs from the branch above. Leaving it out lets the constructor's
            // default apply instead of sending an empty string.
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
                containers = containers,
                version = "0.1.0rc1.Mobile",
            )
        }
    }

    /**
     * Unlike the container-shown and page-view builds, productId and recId are always passed, even
     * when they are still empty strings.
     */
    internal suspend fun buildItemClickEvent(): ItemClickEvent {
        connector.refreshDynamicConfig()

        // Named arguments are evaluated in the order written, so nextSeq() runs before any later
        // argument is evaluated.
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
            version = "0.1.0rc1.Mobile"
        )
    }

    /**
     * recId is sent in both branches; only productId is dropped when it is empty.
     */
    internal suspend fun buildPageViewEvent(): PageViewEvent {
        connector.refreshDynamicConfig()

        // An empty productId is left to the event's default value
        return if (productId != "") {
            // Used when a productId was set; carries both productId and recId.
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
                version = "0.1.0rc1.Mobile",
            )
        } else {
            // productId is omitted here, so the event's own default is used.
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
                version = "0.1.0rc1.Mobile",
            )
        }
    }

    /**
     * Records an add-to-cart event for the whole list passed to setCartItems.
     */
    internal suspend fun buildCartItemAcquired(): CartItemAcquiredEvent {
        connector.refreshDynamicConfig()

        // cartItems!! comes after sequence in argument order. A missing list therefore throws
        // NullPointerException only after nextSeq() has already advanced the counter.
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
            version = "0.1.0rc1.Mobile",
        )
    }

    /**
     * Records the removal of the single item passed to setCartItem.
     */
    internal suspend fun buildCartItemRelinquished(): CartItemRelinquishedEvent {
        connector.refreshDynamicConfig()

        // As with the add event, cartItem!! throws after the sequence number has already been
        // taken if no item was set.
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
            version = "0.1.0rc1.Mobile",
        )
    }

    /**
     * Builds the purchase event, which carries the order but no productId.
     */
    internal suspend fun buildCartItemAcquisitionComplete(): CartItemAcquisitionCompleteEvent {
        connector.refreshDynamicConfig()

        // purchaseOrder!! is evaluated after nextSeq(), so a missing order consumes a sequence
        // number before it throws.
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
            version = "0.1.0rc1.Mobile",
        )
    }

    /**
     * Records an add-to-wishlist event for the list passed to setWishlistItems.
     */
    internal suspend fun buildWishlistItemAcquired(): WishlistItemAcquiredEvent {
        connector.refreshDynamicConfig()

        // wishlistItems!! throws NullPointerException when no list was set, after the sequence
        // number has been taken.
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
            version = "0.1.0rc1.Mobile",
        )
    }

    /**
     * Records the removal of the single item passed to setWishlistItem.
     */
    internal suspend fun buildWishlistItemRelinquished(): WishlistItemRelinquishedEvent {
        connector.refreshDynamicConfig()
        // wishlistItem!! throws when no item was set; like every build here, refresh and nextSeq()
        // have already run by then.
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
            version = "0.1.0rc1.Mobile",
        )
    }
}
