package ai.systema.helper

import ai.systema.configuration.DynamicConfigurationManager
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
 * stored once at construction, so every event built by the same instance carries the same ts.
 */
class TrackEventBuilder(private val connector: Connector, private val eventDate: TrackEventDate = curTrackEventDate) {

    /**
     * Unset string fields stay "" and are sent as "". The exception is prId in the container-shown
     * and page-view events, which fall back to the event's default.
     */
    private var productId: String = ""
    private var recId: String = ""
    private var refer: String = ""
    private var url: String = ""
    private var itemContainers: List<ItemContainer>? = null
    private var cartItem: CartItem? = null
    private var cartItems: List<CartItem>? = null
    private var wishListItem: WishlistItem? = null
    private var wishListItems: List<WishlistItem>? = null
    private var purchaseOrder: PurchaseOrder? = null

    internal fun setProductId(productId: String?): TrackEventBuilder {
        // A null argument leaves the current value unchanged. The value is trimmed, so "  p1 " is
        // stored as "p1". Whitespace-only input becomes "", which the prId checks treat as absent.
        productId?.let { this.productId = it.trim().toString() }
        return this
    }

    internal fun setRecId(recId: String?): TrackEventBuilder {
        recId?.let { this.recId = it.trim().toString() }
        return this
    }

    internal fun setReferrer(referrer: String?): TrackEventBuilder {
        referrer?.let { this.refer = it.trim().toString() }
        return this
    }

    internal fun setUrl(url: String?): TrackEventBuilder {
        url?.let { this.url = it.trim().toString() }
        return this
    }

    /**
     * Unlike the string setters, a null here overwrites any earlier value. Each of these object
     * and list setters behaves the same way.
     */
    internal fun setContainers(containers: List<ItemContainer>?): TrackEventBuilder {
        this.itemContainers = containers
        return this
    }

    internal fun setCartItem(item: CartItem?): TrackEventBuilder {
        this.cartItem = item
        return this
    }

    internal fun setCartItems(items: List<CartItem>?): TrackEventBuilder {
        this.cartItems = items
        return this
    }

    internal fun setWishlistItem(item: WishlistItem?): TrackEventBuilder {
        this.wishListItem = item
        return this
    }

    internal fun setWishlistItems(items: List<WishlistItem>?): TrackEventBuilder {
        this.wishListItems = items
        return this
    }

    internal fun setPurchaseOrder(purchaseOrder: PurchaseOrder?): TrackEventBuilder {
        this.purchaseOrder = purchaseOrder
        return this
    }

    internal suspend fun buildContainerShownEvent(): ContainerShownEvent {
        // The connector must also implement DynamicConfigurationManager; otherwise the cast throws
        // ClassCastException. refreshDynamicConfig() completes before any credential or
        // client-user field is read.
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            // Because setProductId trims its input, a product id of only spaces also takes the
            // branch without prId.
            return if (productId != "") {
                // Each build calls nextSeq() exactly once, so every event built, including a
                // discarded one, takes its own sequence value.
                ContainerShownEvent(
                    handlerKey = connector.credentials.clientID.basic,
                    env = connector.credentials.environment.value,
                    finPrint = connector.clientUser.fingerprint,
                    sesId = connector.clientUser.sessionId,
                    ua = connector.clientUser.userAgent,
                    idHash = connector.clientUser.userIdHash,
                    seq = connector.clientUser.nextSeq().toInt(),
                    eType = TrackerEventType.ContainerShown,
                    prId = productId,
                    reg = refer,
                    url = url,
                    ts = eventDate,
                    ctrs = itemContainers,
                    senderVer = "0.1.0.Mobile"
                )
            } else {
                // Without a product id the event keeps its default prId
                ContainerShownEvent(
                    handlerKey = connector.credentials.clientID.basic,
                    env = connector.credentials.environment.value,
                    finPrint = connector.clientUser.fingerprint,
                    sesId = connector.clientUser.sessionId,
                    ua = connector.clientUser.userAgent,
                    idHash = connector.clientUser.userIdHash,
                    seq = connector.clientUser.nextSeq().toInt(),
                    eType = TrackerEventType.ContainerShown,
                    reg = refer,
                    url = url,
                    ts = eventDate,
                    ctrs = itemContainers,
                    senderVer = "0.1.0.Mobile"
                )
            }
        }
    }

    internal suspend fun buildItemClickEvent(): ItemClickEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            // Here prId is always passed, so an unset product id is sent as "" rather than the
            // event's default.
            return ItemClickEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                prId = productId,
                recId = recId,
                eType = TrackerEventType.ItemClicked,
                reg = refer,
                url = url,
                ts = eventDate,
                senderVer = "0.1.0.Mobile"
            )
        }
    }

    internal suspend fun buildPageViewEvent(): PageViewEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return if (productId != "") {
                PageViewEvent(
                    handlerKey = connector.credentials.clientID.basic,
                    env = connector.credentials.environment.value,
                    finPrint = connector.clientUser.fingerprint,
                    sesId = connector.clientUser.sessionId,
                    ua = connector.clientUser.userAgent,
                    idHash = connector.clientUser.userIdHash,
                    seq = connector.clientUser.nextSeq().toInt(),
                    prId = productId,
                    recId = recId,
                    eType = TrackerEventType.PageView,
                    reg = refer,
                    url = url,
                    ts = eventDate,
                    senderVer = "0.1.0.Mobile"
                )
            } else {
                // Without a product id the event keeps its default prId
                PageViewEvent(
                    handlerKey = connector.credentials.clientID.basic,
                    env = connector.credentials.environment.value,
                    finPrint = connector.clientUser.fingerprint,
                    sesId = connector.clientUser.sessionId,
                    ua = connector.clientUser.userAgent,
                    idHash = connector.clientUser.userIdHash,
                    seq = connector.clientUser.nextSeq().toInt(),
                    recId = recId,
                    eType = TrackerEventType.PageView,
                    reg = refer,
                    url = url,
                    ts = eventDate,
                    senderVer = "0.1.0.Mobile"
                )
            }
        }
    }

    /**
     * Requires setCartItems with a non-null list. Otherwise cartItems!! throws
     * NullPointerException after the config refresh and after a sequence value has been drawn.
     */
    internal suspend fun buildCartItemAcquired(): CartItemAcquiredEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return CartItemAcquiredEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                eType = TrackerEventType.AddToCart,
                prId = productId,
                reg = refer,
                url = url,
                ts = eventDate,
                items = cartItems!!,
                senderVer = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setCartItem with a non-null item, not the list used by buildCartItemAcquired. A
     * missing item throws NullPointerException at cartItem!!.
     */
    internal suspend fun buildCartItemRelinquished(): CartItemRelinquishedEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return CartItemRelinquishedEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                eType = TrackerEventType.RemoveFromCart,
                prId = productId,
                reg = refer,
                url = url,
                ts = eventDate,
                item = cartItem!!,
                senderVer = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setPurchaseOrder with a non-null order; a missing order throws
     * NullPointerException. This event carries no prId, so any product id set on the builder is
     * ignored.
     */
    internal suspend fun buildCartItemAcquisitionComplete(): CartItemAcquisitionCompleteEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return CartItemAcquisitionCompleteEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                eType = TrackerEventType.Purchase,
                reg = refer,
                url = url,
                ts = eventDate,
                purOrd = purchaseOrder!!,
                senderVer = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setWishlistItems with a non-null list. Otherwise wishListItems!! throws
     * NullPointerException.
     */
    internal suspend fun buildWishlistItemAcquired(): WishlistItemAcquiredEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return WishlistItemAcquiredEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                eType = TrackerEventType.AddToWishlist,
                prId = productId,
                reg = refer,
                url = url,
                ts = eventDate,
                items = wishListItems!!,
                senderVer = "0.1.0.Mobile"
            )
        }
    }

    /**
     * Requires setWishlistItem with a single non-null item. Otherwise wishListItem!! throws
     * NullPointerException.
     */
    internal suspend fun buildWishlistItemRelinquished(): WishlistItemRelinquishedEvent {
        with(connector as DynamicConfigurationManager) {
            refreshDynamicConfig()
            return WishlistItemRelinquishedEvent(
                handlerKey = connector.credentials.clientID.basic,
                env = connector.credentials.environment.value,
                finPrint = connector.clientUser.fingerprint,
                sesId = connector.clientUser.sessionId,
                ua = connector.clientUser.userAgent,
                idHash = connector.clientUser.userIdHash,
                seq = connector.clientUser.nextSeq().toInt(),
                eType = TrackerEventType.RemoveFromWishlist,
                prId = productId,
                reg = refer,
                url = url,
                ts = eventDate,
                item = wishListItem!!,
                senderVer = "0.1.0.Mobile"
            )
        }
    }
}
