package ai.systema.android

import ai.systema.android.listener.SystemaButtonOnClickListener
import ai.systema.android.listener.SystemaOnAttachStateChangeListener
import ai.systema.android.listener.SystemaOnClickListener
import ai.systema.android.listener.SystemaOnLayoutChangeListener
import ai.systema.android.listener.SystemaOnParentScrollChangeListener
import ai.systema.android.listener.SystemaViewOnClickListener
import ai.systema.android.listener.cart.AddToCartListener
import ai.systema.android.listener.cart.RemoveFromCartListener
import ai.systema.android.listener.wishlist.AddToWishlistListener
import ai.systema.android.listener.wishlist.RemoveFromWishlistListener
import ai.systema.client.SystemaAI
import ai.systema.helper.logging.SystemaLogger
import ai.systema.model.index.Product
import ai.systema.model.response.RecommendationResponse
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.wishlist.WishlistItem

import android.view.View

import io.ktor.client.statement.HttpResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Extracts the tag mapping stored under `TAG_MAPPING` in the [meta] map.
 *
 * @return the tag mapping, or an empty map if none is stored
 */
fun SystemaAI.getTagMapping(): Map<String, Int> {
    // The key is checked rather than the value. An absent entry gives an empty mapping, so every
    // tagger call receives no mapping entries instead of an exception being raised.
    if (!meta.containsKey("TAG_MAPPING")) {
        return emptyMap()
    }
    // The cast to Map<String, Int> is unchecked because generic types are erased, so only the
    // outer Map type is tested here. A stored map with other key or value types passes and fails
    // later, where a value is read. A stored value that is not a Map, or a null stored under the
    // key, throws here instead.
    return meta["TAG_MAPPING"] as Map<String, Int>
}

/**
 * Add the product tags (id, price, currency, rec id and URL) to a product [View].
 *
 * @param v the product [View] element to add tags to
 * @param product the [Product] for adding tags
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @return a [Result] containing the [View] object
 */
fun SystemaAI.addProductTags(
    v: View,
    product: Product,
    tagMapping: Map<String, Int>? = null,
): Result<View> {
    return try {
        // When tagMapping is null, the mapping stored in meta is used. The tags are written one
        // after another, so if a setter throws, the tags set before it remain on the view and a
        // failure is returned.
        val tagMap = tagMapping ?: getTagMapping()
        SystemaTagger.setProductId(v, product, tagMap)
        SystemaTagger.setProductPrice(v, product, tagMap)
        SystemaTagger.setProductCurrency(v, product, tagMap)
        SystemaTagger.setRecId(v, product, tagMap)
        // Only the URL tag takes clientID. The other tags are built from the product and the
        // mapping alone.
        SystemaTagger.setProductUrl(v, product, tagMap, clientID)
        Result.success(v)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Add the container tags (result id and container URL) to a recommendation container [View].
 *
 * @param v the recommendation container [View] to add tags to
 * @param resp the [RecommendationResponse] whose result id is used for the tags
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @return a [Result] containing the [View] object
 */
fun SystemaAI.addContainerTags(
    v: View,
    resp: RecommendationResponse,
    tagMapping: Map<String, Int>? = null,
): Result<View> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        SystemaTagger.setResultId(v, resp.resultId, tagMap)
        // Both container tags come from the same resultId. The URL tag additionally takes
        // clientID.
        SystemaTagger.setContainerUrl(v, resp.resultId, tagMap, clientID)
        Result.success(v)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Set a [SystemaViewOnClickListener] as the click listener of a product [View],
 * with an optional additional listener attached to it.
 *
 * @param v the product [View] element to set the listener on
 * @param listener an additional [View.OnClickListener] to attach
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaViewOnClickListener]
 */
fun SystemaAI.addOnClickListener(
    v: View,
    listener: View.OnClickListener? = null,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaViewOnClickListener> {
    // The try also covers the fold lambdas. An exception from addListener or from registering the
    // listener on the view becomes a failure rather than escaping.
    return try {
        getOnClickListener(tagMapping, callback = callback).fold(
            onSuccess = {
                it.addListener(listener)
                v.setOnClickListener(it)
                Result.success(it)
            },
            onFailure = { Result.failure(it) }
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Add a [SystemaOnLayoutChangeListener] to a [View], with an optional
 * additional listener attached to it.
 *
 * @param v the [View] element to add the listener to
 * @param listener an additional [View.OnLayoutChangeListener] to attach
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback block to apply the result of the action
 * @return a [Result] containing the [SystemaOnLayoutChangeListener]
 */
fun SystemaAI.addOnLayoutChangeListener(
    v: View,
    listener: View.OnLayoutChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnLayoutChangeListener> {
    return try {
        getOnLayoutChangeListener(
            tagMapping = tagMapping,
            dispatcher = dispatcher,
            callback = callback
        ).fold(
            onSuccess = {
                it.addListener(listener)
                v.addOnLayoutChangeListener(it)
                Result.success(it)
            },
            onFailure = { Result.failure(it) }
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Set a [SystemaOnParentScrollChangeListener] as the scroll change listener
 * of a parent container [View].
 *
 * @param recContainer the recommendation container [View]
 * @param containerParent the parent container [View]
 * @param listener an additional [View.OnScrollChangeListener] to attach
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback to apply the result of the listener interaction
 * @return a [Result] containing the [SystemaOnParentScrollChangeListener]
 */
fun SystemaAI.setParentOnScrollChangeListener(
    recContainer: View,
    containerParent: View,
    listener: View.OnScrollChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaOnParentScrollChangeListener> {
    return try {
        getParentOnScrollChangeListener(
            recContainer = recContainer,
            tagMapping = tagMapping,
            dispatcher = dispatcher,
            callback = callback
        ).fold(
            onSuccess = {
                it.addListener(listener)
                containerParent.setOnScrollChangeListener(it)
                Result.success(it)
            },
            onFailure = { Result.failure(it) }
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Add a [SystemaOnAttachStateChangeListener] to a [View], with an optional
 * additional listener attached to it.
 *
 * @param v the [View] element to add the listener to
 * @param listener an additional [View.OnAttachStateChangeListener] to attach
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback block to apply the result of the action
 * @return a [Result] containing the [SystemaOnAttachStateChangeListener]
 */
fun SystemaAI.addOnAttachStateChangeListener(
    v: View,
    listener: View.OnAttachStateChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaOnAttachStateChangeListener> {
    return try {
        getOnAttachStateChangeListener(
            tagMapping = tagMapping,
            dispatcher = dispatcher,
            callback = callback
        ).fold(
            onSuccess = {
                it.addListener(listener)
                v.addOnAttachStateChangeListener(it)
                Result.success(it)
            },
            onFailure = { Result.failure(it) }
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaOnLayoutChangeListener].
 *
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback block to apply the result of the action
 * @return a [Result] containing the [SystemaOnLayoutChangeListener]
 */
fun SystemaAI.getOnLayoutChangeListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaOnLayoutChangeListener> {
    return try {
        // The mapping is resolved once, when the listener is built. If the meta entry is replaced
        // afterwards, this listener does not see the new map.
        val tagMap = tagMapping ?: getTagMapping()
        val listener = SystemaOnLayoutChangeListener(
            systema = this,
            tagMapping = tagMap,
            dispatcher = dispatcher,
            callback = callback
        )
        Result.success(listener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaOnParentScrollChangeListener] with the recommendation
 * container registered as its child container.
 *
 * @param recContainer the recommendation container [View]
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback to apply the result of the listener interaction
 * @return a [Result] containing the [SystemaOnParentScrollChangeListener]
 */
fun SystemaAI.getParentOnScrollChangeListener(
    recContainer: View,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaOnParentScrollChangeListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        // The dispatcher and callback are passed straight to the listener. The defaults here give
        // Dispatchers.IO and a callback that does nothing.
        val listener = SystemaOnParentScrollChangeListener(
            systema = this,
            tagMapping = tagMap,
            dispatcher = dispatcher,
            callback = callback
        )
        // The container is registered as a child before the listener is returned. Callers receive
        // a listener that already tracks recContainer.
        listener.addChildContainer(recContainer)
        Result.success(listener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaViewOnClickListener].
 *
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaViewOnClickListener]
 */
fun SystemaAI.getOnClickListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaViewOnClickListener> {
    return try {
        // This factory takes a dispatcher, but addOnClickListener does not pass one. Clicks
        // registered through it therefore use Dispatchers.IO.
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(
            SystemaViewOnClickListener(
                systema = this,
                tagMapping = tagMap,
                dispatcher = dispatcher,
                callback = callback
            )
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaButtonOnClickListener] wrapping an [AddToCartListener].
 *
 * @param getItems provides the list of [CartItem]s to add
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaButtonOnClickListener]
 */
fun SystemaAI.getAddToCartListener(
    getItems: () -> List<CartItem>,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaButtonOnClickListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        // The cart listener is wrapped in SystemaButtonOnClickListener, so callers get a listener
        // that can take extra click listeners through addListener.
        val compositeListener = SystemaButtonOnClickListener(
            AddToCartListener(
                systema = this,
                getItems = getItems,
                tagMapping = tagMap,
                callback = callback
            )
        )

        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaButtonOnClickListener] wrapping a [RemoveFromCartListener].
 *
 * @param getItem provides the [CartItem] to remove
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaButtonOnClickListener]
 */
fun SystemaAI.getRemoveFromCartListener(
    getItem: () -> CartItem,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaButtonOnClickListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        val compositeListener = SystemaButtonOnClickListener(
            RemoveFromCartListener(
                systema = this,
                getItem = getItem,
                tagMapping = tagMap,
                callback = callback
            )
        )

        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaButtonOnClickListener] wrapping an [AddToWishlistListener].
 *
 * @param getItems provides the list of [WishlistItem]s to add
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaButtonOnClickListener]
 */
fun SystemaAI.getAddToWishlistListener(
    getItems: () -> List<WishlistItem>,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaButtonOnClickListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        val compositeListener = SystemaButtonOnClickListener(
            AddToWishlistListener(
                systema = this,
                getItems = getItems,
                tagMapping = tagMap,
                callback = callback
            )
        )

        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaButtonOnClickListener] wrapping a [RemoveFromWishlistListener].
 *
 * @param getItem provides the [WishlistItem] to remove
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param callback the callback block to apply the result of the click action
 * @return a [Result] containing the [SystemaButtonOnClickListener]
 */
fun SystemaAI.getRemoveFromWishlistListener(
    getItem: () -> WishlistItem,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaButtonOnClickListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        val compositeListener = SystemaButtonOnClickListener(
            RemoveFromWishlistListener(
                systema = this,
                getItem = getItem,
                tagMapping = tagMap,
                callback = callback
            )
        )

        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Generate a [SystemaOnAttachStateChangeListener].
 *
 * @param tagMapping an optional tag mapping, defaults to the one in the meta map
 * @param dispatcher to launch the coroutine
 * @param callback the callback block to apply the result of the action
 * @return a [Result] containing the [SystemaOnAttachStateChangeListener]
 */
fun SystemaAI.getOnAttachStateChangeListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {}
): Result<SystemaOnAttachStateChangeListener> {
    return try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(
            SystemaOnAttachStateChangeListener(
                systema = this,
                tagMapping = tagMap,
                dispatcher = dispatcher,
                callback = callback
            )
        )
    } catch (ex: Exception) {
        Result.failure(ex)
    }
}

/**
 * Monitor a recommendation container. Does nothing if the container is already monitored.
 *
 * @param recContainer the recommendation container [View]
 * @param resp the [RecommendationResponse] whose result id is used for the tags
 * @param containerLayoutChangeListener an additional layout change listener for
 * the rec container
 * @param scrollableView the parent container [View] that scrolls the recommendation container
 * @param systemaScrollChangeListener the parent scroll change listener to set on
 * [scrollableView]; only used when both are given
 * @param callback the callback block to apply the result of the monitoring action,
 * also receives any failure
 * @return a [SystemaOnLayoutChangeListener], or `null` if already monitored or on failure
 */
fun SystemaAI.monitorRecContainer(
    recContainer: View,
    resp: RecommendationResponse,
    containerLayoutChangeListener: View.OnLayoutChangeListener? = null,
    scrollableView: View? = null,
    systemaScrollChangeListener: SystemaOnParentScrollChangeListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnLayoutChangeListener? {
    return try {
        // This guard is needed because addOnLayoutChangeListener adds rather than replaces. A
        // second registration would stack another listener on the same container. This path
        // returns null like a failure, but it does not invoke the callback.
        if (SystemaTagger.hasMonitoringEnabled(recContainer, getTagMapping())) {
            SystemaLogger.debug("Skipping repeated registration for monitoring container ${resp.resultId}")
            return null
        }
        // The order matters: tags, then the parent scroll wiring, then the layout listener, and
        // the monitoring flag last. A failure at any step leaves the flag unset, so a later call
        // can retry, but any tags or listeners already applied stay on the view.
        addContainerTags(recContainer, resp).mapCatching {
            // The parent scroll wiring happens only when both scrollableView and
            // systemaScrollChangeListener are non-null. If either is missing, this step is skipped
            // silently.
            scrollableView?.also {
                systemaScrollChangeListener?.also { scrollListener ->
                    scrollListener.addChildContainer(recContainer)
                    // setOnScrollChangeListener replaces whatever scroll listener the parent had.
                    // To track several containers under one parent, pass the same listener each
                    // time so each call adds another child.
                    scrollableView.setOnScrollChangeListener(systemaScrollChangeListener)
                }
            }
            // The layout listener uses the default dispatcher and the meta tag mapping, because
            // neither can be chosen through monitorRecContainer.
            addOnLayoutChangeListener(
                v = recContainer,
                listener = containerLayoutChangeListener,
                callback = callback
            ).mapCatching { listener ->
                SystemaTagger.setMonitoringEnabled(recContainer, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        // Failures from any step reach the callback as well as producing a null return.
        // mapCatching captures them and getOrThrow rethrows them into this catch. Throwables that
        // are not Exceptions are not caught here and propagate to the caller.
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor a non-product page. Does nothing if the page is already monitored.
 *
 * @param view the page [View]
 * @param pageUrl the URL of the page
 * @param attachStateChangeListener an additional attach state change listener for the page [View]
 * @param callback the callback block to apply the result of viewing a page,
 * also receives any failure
 * @return a [SystemaOnAttachStateChangeListener], or `null` if already monitored or on failure
 */
fun SystemaAI.monitorNonProductPage(
    view: View,
    pageUrl: String,
    attachStateChangeListener: View.OnAttachStateChangeListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnAttachStateChangeListener? {
    return try {
        if (SystemaTagger.hasMonitoringEnabled(view, getTagMapping())) {
            SystemaLogger.debug("Skipping repeated registration for monitoring non-PDP page $pageUrl")
            return null
        }
        // The page URL tag is written before the attach listener is registered. That way the tag
        // is already on the view once the listener is in place.
        SystemaTagger.setPageUrl(
            pageView = view,
            pageUrl = pageUrl,
            tagMapping = getTagMapping(),
            clientID = clientID
        )
        // The monitoring flag is set only after the listener is registered. A failure before that
        // point leaves the page unflagged, so a later call can retry.
        addOnAttachStateChangeListener(
            view,
            attachStateChangeListener,
            callback = callback
        ).mapCatching { listener ->
            SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
            listener
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor a product page. Does nothing if the page is already monitored.
 *
 * @param view the page [View]
 * @param product the [Product] shown on the page
 * @param attachStateChangeListener an additional attach state change listener for the page [View]
 * @param callback the callback block to apply the result of viewing a page,
 * also receives any failure
 * @return a [SystemaOnAttachStateChangeListener], or `null` if already monitored or on failure
 */
fun SystemaAI.monitorProductPage(
    view: View,
    product: Product,
    attachStateChangeListener: View.OnAttachStateChangeListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnAttachStateChangeListener? {
    return try {
        if (SystemaTagger.hasMonitoringEnabled(view, getTagMapping())) {
            SystemaLogger.debug("Skipping repeated registration for monitoring product page for ${product.id}")
            return null
        }
        // Product tags come first. If tagging fails, no attach listener is registered and the flag
        // stays unset.
        addProductTags(view, product).mapCatching {
            addOnAttachStateChangeListener(
                view,
                attachStateChangeListener,
                callback = callback
            ).mapCatching { listener ->
                SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor a recommendation item for click-tracking.
 *
 * @param view the recommendation item [View]
 * @param product the [Product] shown by the item
 * @param onClickListener an additional listener for the click
 * @param callback the callback block to apply the result of the click action,
 * also receives any failure
 * @return a [SystemaViewOnClickListener], or `null` on failure
 */
fun SystemaAI.monitorRecItem(
    view: View,
    product: Product,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaViewOnClickListener? {
    // There is no already-monitored check here, unlike the page and container monitors. A repeated
    // call retags the view and replaces its click listener rather than stacking a second one.
    return try {
        addProductTags(view, product).mapCatching {
            addOnClickListener(
                v = view,
                listener = onClickListener,
                callback = callback
            ).mapCatching { listener ->
                SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor an add to cart button [View].
 *
 * @param btn the button [View]
 * @param product the [Product] that will be added to the cart
 * @param getItems provides the list of [CartItem]s to add
 * @param onClickListener an additional [View.OnClickListener] attached to
 * the [SystemaOnClickListener]
 * @param callback the callback block to apply the result of
 * adding an item to the cart, also receives any failure
 * @return a [SystemaOnClickListener], or `null` on failure
 */
fun SystemaAI.monitorAddToCartButton(
    btn: View,
    product: Product,
    getItems: () -> List<CartItem>,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).mapCatching {
            // The cart and wishlist listeners are built without a dispatcher argument, so they use
            // whatever their own constructors default to.
            getAddToCartListener(
                getItems = getItems,
                callback = callback
            ).mapCatching { listener ->
                listener.addListener(onClickListener)
                // This replaces any existing click listener on the button. The extra
                // onClickListener is attached to the composite listener before registration.
                btn.setOnClickListener(listener)
                SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor a remove from cart button [View].
 *
 * @param btn the button [View]
 * @param product the [Product] that will be removed from the cart
 * @param getItem provides the [CartItem] to remove
 * @param onClickListener an additional [View.OnClickListener] attached to
 * the [SystemaOnClickListener]
 * @param callback the callback block to apply the result of
 * removing an item from the cart, also receives any failure
 * @return a [SystemaOnClickListener], or `null` on failure
 */
fun SystemaAI.monitorRemoveFromCartButton(
    btn: View,
    product: Product,
    getItem: () -> CartItem,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).mapCatching {
            getRemoveFromCartListener(
                getItem = getItem,
                callback = callback
            ).mapCatching { listener ->
                listener.addListener(onClickListener)
                // As with add-to-cart, the button's previous click listener is replaced. The
                // monitoring flag is set only after registration succeeds.
                btn.setOnClickListener(listener)
                SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor an add to wishlist button [View].
 *
 * @param btn the button [View]
 * @param product the [Product] that will be added to the wishlist
 * @param getItems provides the list of [WishlistItem]s to add
 * @param onClickListener an additional [View.OnClickListener] attached to
 * the [SystemaOnClickListener]
 * @param callback the callback block to apply the result of
 * adding an item to the wishlist, also receives any failure
 * @return a [SystemaOnClickListener], or `null` on failure
 */
fun SystemaAI.monitorAddToWishlistButton(
    btn: View,
    product: Product,
    getItems: () -> List<WishlistItem>,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).mapCatching {
            getAddToWishlistListener(
                getItems = getItems,
                callback = callback
            ).mapCatching { listener ->
                listener.addListener(onClickListener)
                // This replaces the button's existing click listener. Only onClickListener is
                // attached to the composite.
                btn.setOnClickListener(listener)
                SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Monitor a remove from wishlist button [View].
 *
 * @param btn the button [View]
 * @param product the [Product] that will be removed from the wishlist
 * @param getItem provides the [WishlistItem] to remove
 * @param onClickListener an additional [View.OnClickListener] attached to
 * the [SystemaOnClickListener]
 * @param callback the callback block to apply the result of
 * removing an item from the wishlist, also receives any failure
 * @return a [SystemaOnClickListener], or `null` on failure
 */
fun SystemaAI.monitorRemoveFromWishlistButton(
    btn: View,
    product: Product,
    getItem: () -> WishlistItem,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {}
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).mapCatching {
            getRemoveFromWishlistListener(
                getItem = getItem,
                callback = callback
            ).mapCatching { listener ->
                listener.addListener(onClickListener)
                // This replaces the button's existing click listener. The flag follows only if
                // registration did not throw.
                btn.setOnClickListener(listener)
                SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
                listener
            }.getOrThrow()
        }.getOrThrow()
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}
