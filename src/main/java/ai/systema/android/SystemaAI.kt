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
import ai.systema.constants.SystemaConstants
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
 * Retrieves the tag mapping from the metadata of the given SystemaAI object.
 *
 * @return The tag mapping as a Map object with key-value pairs of keys and values.
 */
fun SystemaAI.getTagMapping(): Map<String, Int> {
    // If meta has no tag mapping, an empty map is returned. Downstream taggers then receive a map
    // with no entries.
    if (!this.meta.containsKey(SystemaConstants.SystemaTagMapping)) return mapOf()
    // The cast checks only that the value is a Map at runtime, because generic arguments are
    // erased. A value that is not a Map throws ClassCastException here. Wrongly typed keys or
    // values surface later, wherever an entry is read as Int. Callers in this file catch either
    // case and convert it into a failure.
    return this.meta[SystemaConstants.SystemaTagMapping] as Map<String, Int>
}

/**
 * Adds the specified tags to the given [View] object.
 *
 * @param v The [View] object to add the tags to.
 * @param product The [Product] object containing the tags to be added.
 * @param referrerUrl The URL of the referring page.
 * @param tagMapping Optional map of tag ids to tag values. If not provided, the tag map will be retrieved from the meta object.
 * @return A [Result] object containing the [View] object with the added tags.
 */
fun SystemaAI.addProductTags(v: View, product: Product, referrerUrl: String = "", tagMapping: Map<String, Int>? = null): Result<View> =
    try {
        // Only a null argument falls back to meta. An explicitly passed empty map is used as-is
        // and is not replaced.
        val tagMap = tagMapping ?: getTagMapping()
        SystemaTagger.setProductId(v, product, tagMap)
        SystemaTagger.setProductPrice(v, product, tagMap)
        SystemaTagger.setProductCurrency(v, product, tagMap)
        SystemaTagger.setRecId(v, product, tagMap)
        SystemaTagger.setProductUrl(v, product, tagMap, clientID)
        SystemaTagger.setReferrerUrl(v, referrerUrl, tagMap)
        // Success returns the same View instance that was passed in, now carrying the tags, so
        // calls can be chained.
        Result.success(v)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Adds the result id and container URL tags of the given recommendation response to the given [View] object.
 */
fun SystemaAI.addContainerTags(v: View, resp: RecommendationResponse, tagMapping: Map<String, Int>? = null): Result<View> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        SystemaTagger.setResultId(v, resp.resultId, tagMap)
        // The container URL is derived from the response's result id and clientID, not from a
        // separate URL field.
        SystemaTagger.setContainerUrl(v, resp.resultId, tagMap, clientID)
        Result.success(v)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Adds an OnClickListener to the given View with the specified tag mapping and callback.
 *
 * @param v The View to which the OnClickListener is added.
 * @param listener A custom OnClickListener. None by default.
 * @param tagMapping A map containing the tags associated with the listener. If not provided, it will be retrieved from the meta object.
 * @param callback A callback function that will be invoked with the result of the listener. No op by default.
 * @return A Result containing the generated SystemaViewOnClickListener.
 */
fun SystemaAI.addOnClickListener(
    v: View,
    listener: View.OnClickListener? = null,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaViewOnClickListener> =
    try {
        // The callback is passed by name because dispatcher sits between it and tagMapping and
        // keeps its Dispatchers.IO default.
        val compositeListener = getOnClickListener(tagMapping, callback = callback).getOrThrow()
        // The caller's listener is folded into the composite. setOnClickListener keeps only one
        // listener, and setting the caller's listener separately would drop whichever was set
        // first.
        compositeListener.addListener(listener)
        v.setOnClickListener(compositeListener)
        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }


/**
 * Adds an [SystemaOnLayoutChangeListener] to the given [View] object and attaches the provided [View.OnLayoutChangeListener].
 *
 * @param v The [View] to which the [SystemaOnLayoutChangeListener] is attached.
 * @param listener The [View.OnLayoutChangeListener] to be attached.
 * @param tagMapping The tag mapping to be used for the [SystemaOnLayoutChangeListener].
 * @param dispatcher The [CoroutineDispatcher] to be used for the [SystemaOnLayoutChangeListener].
 * @param callback The callback function to be invoked if an exception occurs.
 * @return A [Result] object containing the [SystemaOnLayoutChangeListener] attached to the [View].
 */
fun SystemaAI.addOnLayoutChangeListener(
    v: View,
    listener: View.OnLayoutChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnLayoutChangeListener> =
    try {
        val compositeListener = getOnLayoutChangeListener(tagMapping, dispatcher, callback).getOrThrow()
        compositeListener.addListener(listener)
        // Unlike click listeners, layout change listeners are appended. Calling this twice on one
        // view registers two composites.
        v.addOnLayoutChangeListener(compositeListener)
        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Sets the parent container's scroll change listener to an [SystemaOnParentScrollChangeListener] object created with the specified parameters.
 *
 * @param recContainer The child container whose recommendation viewability should be tracked.
 * @param containerParent The parent container whose scrolling needs to be monitored.
 * @param listener An optional `View.OnScrollChangeListener` to be added to the `OnScrollChangeListener`.
 * @param tagMapping An optional mapping of tags to their respective values, used to initialize the `OnScrollChangeListener`.
 * @param dispatcher The `CoroutineDispatcher` used to launch coroutines for the `OnScrollChangeListener`. Default is `Dispatchers.IO`.
 * @param callback A callback function to handle exceptions that may occur during the execution of the `OnScrollChangeListener`.
 * @return A `Result` object containing the created `OnScrollChangeListener`.
 */
fun SystemaAI.setParentOnScrollChangeListener(
    recContainer: View,
    containerParent: View,
    listener: View.OnScrollChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnParentScrollChangeListener> =
    try {
        val compositeListener = getParentOnScrollChangeListener(recContainer, tagMapping, dispatcher, callback).getOrThrow()
        compositeListener.addListener(listener)
        // The listener goes on the scrolling parent, while the view it tracks is recContainer,
        // registered as a child during construction. setOnScrollChangeListener replaces any scroll
        // listener already on the parent.
        containerParent.setOnScrollChangeListener(compositeListener)
        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Adds an [SystemaOnAttachStateChangeListener] to the given [View] object and attaches the provided [View.OnAttachStateChangeListener].
 */
fun SystemaAI.addOnAttachStateChangeListener(
    v: View,
    listener: View.OnAttachStateChangeListener? = null,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnAttachStateChangeListener> =
    try {
        val compositeListener = getOnAttachStateChangeListener(tagMapping, dispatcher, callback).getOrThrow()
        compositeListener.addListener(listener)
        // Attach-state listeners are appended. Repeated calls on the same view register additional
        // composites.
        v.addOnAttachStateChangeListener(compositeListener)
        Result.success(compositeListener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaOnLayoutChangeListener] with the given tag mapping, dispatcher, and callback.
 *
 * @param tagMapping The map of tags to values for the SystemaTagger. If null, the default tag map will be used.
 * @param dispatcher The dispatcher for the coroutine scope. Default is Dispatchers.IO.
 * @param callback The callback function for the result of the onLayoutChanged function.
 * @return A new instance of [SystemaOnLayoutChangeListener] as a Result.
 */
fun SystemaAI.getOnLayoutChangeListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnLayoutChangeListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        // Construction is wrapped in Result so that a failure while reading the tag mapping from
        // meta is returned rather than thrown.
        Result.success(SystemaOnLayoutChangeListener(this, tagMap, dispatcher, callback))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaOnParentScrollChangeListener] with the given view, tag mapping, dispatcher and callback.
 *
 * @param recContainer: The child container whose viewability should be tracked.
 * @param tagMapping The map of tags to values for the SystemaTagger. If null, the default tag map will be used.
 * @param dispatcher The dispatcher for the coroutine scope. Default is Dispatchers.IO.
 * @param callback The callback function for the result of the onLayoutChanged function.
 * @return A new instance of [SystemaOnParentScrollChangeListener] as a Result
 */
fun SystemaAI.getParentOnScrollChangeListener(
    recContainer: View,
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnParentScrollChangeListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        val listener = SystemaOnParentScrollChangeListener(this, tagMap, dispatcher, callback)
        // The child container is registered before the listener is returned, so it is tracked from
        // the first scroll event.
        listener.addChildContainer(recContainer)
        Result.success(listener)
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaViewOnClickListener] with the given tag mapping, dispatcher, and callback.
 *
 * @param tagMapping The map of tags to values for the SystemaTagger. If null, the default tag map will be used.
 * @param dispatcher The dispatcher for the coroutine scope. Default is Dispatchers.IO.
 * @param callback The callback function for the result of the onClick function.
 * @return A new instance of [SystemaViewOnClickListener] as a Result.
 */
fun SystemaAI.getOnClickListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaViewOnClickListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaViewOnClickListener(this, tagMap, dispatcher, callback))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaButtonOnClickListener] for an add-to-cart button with the given callback,
 * based on the current tag map or a custom tag map, if provided.
 *
 * @param getItems
 * A function that returns a list of [CartItem] objects to be added to the cart.
 * @param tagMapping
 * A map of the Systema SDK tag values to their corresponding integer values. If not provided, the default tag map will be used.
 * @param callback
 * A callback function that will be called with the result of the API call.
 *
 * @return
 * A new instance of [SystemaButtonOnClickListener] as a [Result].
 */
fun SystemaAI.getAddToCartListener(
    getItems: () -> List<CartItem>,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaButtonOnClickListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaButtonOnClickListener(AddToCartListener(this, getItems, tagMap, callback = callback)))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaButtonOnClickListener] for an remove-from-cart button with the given callback,
 * based on the current tag map or a custom tag map, if provided.
 *
 * @param getItem
 * A function that returns the [CartItem] to be removed from the cart.
 * @param tagMapping
 * A map of the Systema SDK tag values to their corresponding integer values. If not provided, the default tag map will be used.
 * @param callback
 * A callback function that will be called with the result of the API call.
 *
 * @return
 * A new instance of [SystemaButtonOnClickListener] as a [Result].
 */
fun SystemaAI.getRemoveFromCartListener(
    getItem: () -> CartItem,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaButtonOnClickListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaButtonOnClickListener(RemoveFromCartListener(this, getItem, tagMap, callback = callback)))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaButtonOnClickListener] for an add-to-wishlist button with the given callback,
 * based on the current tag map or a custom tag map, if provided.
 *
 * @param getItems
 * A function that returns a list of [WishlistItem] objects to be added to the wishlist.
 * @param tagMapping
 * A map of the Systema SDK tag values to their corresponding integer values. If not provided, the default tag map will be used.
 * @param callback
 * A callback function that will be called with the result of the API call.
 *
 * @return
 * A new instance of [SystemaButtonOnClickListener] as a [Result].
 */
fun SystemaAI.getAddToWishlistListener(
    getItems: () -> List<WishlistItem>,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaButtonOnClickListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaButtonOnClickListener(AddToWishlistListener(this, getItems, tagMap, callback = callback)))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaButtonOnClickListener] for an remove-from-wishlist button with the given callback,
 * based on the current tag map or a custom tag map, if provided.
 *
 * @param getItem
 * A function that returns the [WishlistItem] to be removed from the wishlist.
 * @param tagMapping
 * A map of the Systema SDK tag values to their corresponding integer values. If not provided, the default tag map will be used.
 * @param callback
 * A callback function that will be called with the result of the API call.
 *
 * @return
 * A new instance of [SystemaButtonOnClickListener] as a [Result].
 */
fun SystemaAI.getRemoveFromWishlistListener(
    getItem: () -> WishlistItem,
    tagMapping: Map<String, Int>? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaButtonOnClickListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaButtonOnClickListener(RemoveFromWishlistListener(this, getItem, tagMap, callback = callback)))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Returns a new instance of [SystemaOnAttachStateChangeListener] with the given tag mapping, dispatcher, and callback.
 *
 * @param tagMapping The map of tags to values for the SystemaTagger. If null, the default tag map will be used.
 * @param dispatcher The dispatcher for the coroutine scope. Default is Dispatchers.IO.
 * @param callback The callback function for the result of the onViewAttachedToWindow and onViewDetachedFromWindow functions.
 * @return A new instance of [SystemaOnAttachStateChangeListener] as a Result.
 */
fun SystemaAI.getOnAttachStateChangeListener(
    tagMapping: Map<String, Int>? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    callback: (Result<HttpResponse>) -> Unit = {},
): Result<SystemaOnAttachStateChangeListener> =
    try {
        val tagMap = tagMapping ?: getTagMapping()
        Result.success(SystemaOnAttachStateChangeListener(this, tagMap, dispatcher, callback))
    } catch (ex: Exception) {
        Result.failure(ex)
    }

/**
 * Adds Systema tags to a container of recommendations, and attaches a layout change listener to the container.
 *
 * @param recContainer
 * The container view of the recommendations.
 * @param resp
 * The RecommendationResponse object containing the recommendations to be monitored.
 * @param containerLayoutChangeListener
 * An optional layout change listener to be attached to the container view.
 * @param scrollableView
 * The scrollable parent view containing [recContainer], if it exists. For example, the scrollable view may be a [androidx.recyclerview.widget.RecyclerView] object.
 * @param systemaScrollChangeListener
 * An optional scroll change listener that is set on [scrollableView] when both are given.
 * @param callback
 * An optional callback function that will be called with a [Result] object when an error occurs.
 *
 * @return
 * [SystemaOnLayoutChangeListener]: if the recs have not been previously registered, otherwise null.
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
        // The flag check guards against stacking listeners. addOnLayoutChangeListener appends
        // rather than replaces, so a second registration on the same container would fire the
        // layout logic twice per layout pass. The check reads the default tag mapping from meta,
        // the same one setMonitoringEnabled writes below.
        if (SystemaTagger.hasMonitoringEnabled(recContainer, getTagMapping())) {
            // This return exits the function with null and does not invoke the callback. A
            // repeated registration is therefore not reported as a failure, and the null return
            // looks the same as the failure path.
            SystemaLogger.debug("Skipping repeated registration for monitoring container ${resp.resultId}")
            return null
        }
        // Container tags are written before any listener is attached, so the listeners find the
        // result id and container URL already on the view when they first fire.
        addContainerTags(recContainer, resp).getOrThrow()
        // The scroll listener is wired only when both the scrollable parent and the shared
        // listener are given; with just one of them nothing happens. setOnScrollChangeListener
        // replaces any previous listener on that parent, so one shared instance should collect
        // every child container through addChildContainer.
        if (scrollableView != null && systemaScrollChangeListener != null) {
            systemaScrollChangeListener.addChildContainer(recContainer)
            scrollableView.setOnScrollChangeListener(systemaScrollChangeListener)
        }
        // No dispatcher is passed, so the layout listener runs on the Dispatchers.IO default. Only
        // the default tag mapping from meta is used here.
        val compositeListener = addOnLayoutChangeListener(v = recContainer, listener = containerLayoutChangeListener, callback = callback).getOrThrow()
        // The monitoring flag is set only after tags and listeners are in place. If any earlier
        // step throws, the view stays unflagged, and a later call retries the whole registration
        // instead of being skipped.
        SystemaTagger.setMonitoringEnabled(recContainer, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        // Failures are delivered through the callback rather than thrown. The callback is the only
        // way a caller can tell a failed registration from a skipped one, since both return null.
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds an attach state change listener to the given View object for monitoring a non-PDP page.
 *
 * @param view The View object to add the listener to.
 * @param pageUrl The URL of the page being monitored.
 * @param attachStateChangeListener An optional custom attach state change listener to be added to the View.
 * @param callback A callback function to be invoked with the result of the operation.
 *
 * @return A SystemaOnAttachStateChangeListener object or null if the operation fails.
 */
fun SystemaAI.monitorNonProductPage(
    view: View,
    pageUrl: String,
    attachStateChangeListener: View.OnAttachStateChangeListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnAttachStateChangeListener? {
    return try {
        // As with containers, this check prevents a second attach-state listener from being
        // appended. addOnAttachStateChangeListener keeps every listener added to the view.
        if (SystemaTagger.hasMonitoringEnabled(view, getTagMapping())) {
            SystemaLogger.debug("Skipping repeated registration for monitoring non-PDP page ${pageUrl}")
            return null
        }
        // The page URL tag is written before the listener is attached, so the attach or detach
        // handlers can read it when they fire.
        SystemaTagger.setPageUrl(view, pageUrl, getTagMapping(), clientID)
        val compositeListener = addOnAttachStateChangeListener(v = view, listener = attachStateChangeListener, callback = callback).getOrThrow()
        // The flag is set last, so a failed registration leaves the view eligible for a retry.
        SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Attaches an [SystemaOnAttachStateChangeListener] and optional [View.OnAttachStateChangeListener] to a
 * given [View] that represents a Product Detail Page (PDP).
 *
 * @param view The [View] that represents the PDP.
 * @param product The [Product] that the PDP represents.
 * @param attachStateChangeListener An optional [View.OnAttachStateChangeListener] that will be attached to the [View].
 * @param callback A callback function that will be executed with the result of the [SystemaOnAttachStateChangeListener] creation.
 * @return The [SystemaOnAttachStateChangeListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorProductPage(
    view: View,
    product: Product,
    attachStateChangeListener: View.OnAttachStateChangeListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnAttachStateChangeListener? {
    return try {
        if (SystemaTagger.hasMonitoringEnabled(view, getTagMapping())) {
            SystemaLogger.debug("Skipping repeated registration for monitoring product page for ${product.id}")
            return null
        }
        // The product tags must be on the view before the attach listener can fire. Any tagging
        // failure aborts the call before a listener is attached.
        addProductTags(view, product).getOrThrow()
        val compositeListener = addOnAttachStateChangeListener(v = view, listener = attachStateChangeListener, callback = callback).getOrThrow()
        SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds necessary Systema tags and an optional OnClickListener to a given [View] that represents a recommended item.
 *
 * @param view The [View] that represents the recommended item.
 * @param product The [Product] that the recommended item represents.
 * @param onClickListener An optional [View.OnClickListener] that will be attached to the [View].
 * @param callback A callback function that will be executed with the result of the [SystemaViewOnClickListener] creation.
 * @return The [SystemaViewOnClickListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorRecItem(
    view: View,
    product: Product,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaViewOnClickListener? {
    return try {
        // This function has no repeated-registration check. Each call rewrites the product tags
        // and replaces the click listener, because setOnClickListener holds a single listener and
        // so nothing stacks.
        addProductTags(view, product).getOrThrow()
        val compositeListener = addOnClickListener(v = view, listener = onClickListener, callback = callback).getOrThrow()
        SystemaTagger.setMonitoringEnabled(view, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds an "Add to Cart" button event listener to a given [View] that represents a product button.
 *
 * @param btn The [View] that represents the "Add to Cart" button.
 * @param product The [Product] that the "Add to Cart" button interacts with.
 * @param getItems A lambda that returns a list of [CartItem] objects to be added to the cart.
 * @param onClickListener An optional [View.OnClickListener] to be executed when the button is clicked.
 * @param callback A callback function that will be executed with the result of the [SystemaOnClickListener] creation.
 * @return The [SystemaOnClickListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorAddToCartButton(
    btn: View,
    product: Product,
    getItems: () -> List<CartItem>,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).getOrThrow()
        // The cart listener is built from the default tag mapping in meta, the same one used to
        // tag the button on the line above.
        val compositeListener = getAddToCartListener(getItems, callback = callback).getOrThrow()
        // The caller's click listener is composed into the Systema listener. A listener set
        // directly on the button would be replaced by the setOnClickListener call below.
        compositeListener.addListener(onClickListener)
        btn.setOnClickListener(compositeListener)
        // The flag is written after the listener is installed, but these button monitors never
        // read it. Repeated calls simply replace the button's click listener.
        SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds a "Remove from Cart" button event listener to a given [View] that represents a product button.
 *
 * @param btn The [View] that represents the "Remove from Cart" button.
 * @param product The [Product] that the "Remove from Cart" button interacts with.
 * @param getItem A lambda that returns the [CartItem] object to be removed from the cart.
 * @param onClickListener An optional [View.OnClickListener] to be executed when the button is clicked.
 * @param callback A callback function that will be executed with the result of the [SystemaOnClickListener] creation.
 * @return The [SystemaOnClickListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorRemoveFromCartButton(
    btn: View,
    product: Product,
    getItem: () -> CartItem,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).getOrThrow()
        val compositeListener = getRemoveFromCartListener(getItem, callback = callback).getOrThrow()
        // The caller's listener is composed here for the same reason as in the add-to-cart
        // monitor: setOnClickListener keeps only one.
        compositeListener.addListener(onClickListener)
        btn.setOnClickListener(compositeListener)
        SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds a "Add to Wishlist" button event listener to a given [View] that represents a product button.
 *
 * @param btn The [View] that represents the "Add to Wishlist" button.
 * @param product The [Product] that the "Add to Wishlist" button interacts with.
 * @param getItems A lambda that returns a list of [WishlistItem] objects to be added to the wishlist.
 * @param onClickListener An optional [View.OnClickListener] to be executed when the button is clicked.
 * @param callback A callback function that will be executed with the result of the [SystemaOnClickListener] creation.
 * @return The [SystemaOnClickListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorAddToWishlistButton(
    btn: View,
    product: Product,
    getItems: () -> List<WishlistItem>,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).getOrThrow()
        val compositeListener = getAddToWishlistListener(getItems, callback = callback).getOrThrow()
        // The caller's listener is composed into the wishlist listener, because the button keeps a
        // single click listener.
        compositeListener.addListener(onClickListener)
        btn.setOnClickListener(compositeListener)
        SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}

/**
 * Adds a "Remove from Wishlist" button event listener to a given [View] that represents a product button.
 *
 * @param btn The [View] that represents the "Remove from Wishlist" button.
 * @param product The [Product] that the "Remove from Wishlist" button interacts with.
 * @param getItem A lambda that returns the [WishlistItem] object to be removed from the wishlist.
 * @param onClickListener An optional [View.OnClickListener] to be executed when the button is clicked.
 * @param callback A callback function that will be executed with the result of the [SystemaOnClickListener] creation.
 * @return The [SystemaOnClickListener] that was attached to the [View], or null if creation failed.
 */
fun SystemaAI.monitorRemoveFromWishlistButton(
    btn: View,
    product: Product,
    getItem: () -> WishlistItem,
    onClickListener: View.OnClickListener? = null,
    callback: (Result<HttpResponse>) -> Unit = {},
): SystemaOnClickListener? {
    return try {
        addProductTags(btn, product).getOrThrow()
        val compositeListener = getRemoveFromWishlistListener(getItem, callback = callback).getOrThrow()
        // The caller's listener is composed so that the setOnClickListener call below does not
        // replace it.
        compositeListener.addListener(onClickListener)
        btn.setOnClickListener(compositeListener)
        SystemaTagger.setMonitoringEnabled(btn, getTagMapping(), true)
        return compositeListener
    } catch (ex: Exception) {
        callback(Result.failure(ex))
        null
    }
}
