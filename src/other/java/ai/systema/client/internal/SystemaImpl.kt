/*
 * Gathers the SDK's tracking, recommendation, search, suggest and user-ID calls, plus
 * configuration access, into one object that forwards every call. Each feature goes to its own
 * delegate, and all delegates are built from one Connector, so the host map, HTTP client, KV store
 * and client user they rely on are the same instances. Configuration reads go straight to the
 * connector, except the four credential fields, which come from a snapshot. initialize must
 * complete before the first request, because Connector builds every request from its clientUser,
 * and only initialize assigns it.
 */
package ai.systema.client.internal

import ai.systema.client.Recommender
import ai.systema.client.SmartSearch
import ai.systema.client.SmartSuggest
import ai.systema.client.SystemaAI
import ai.systema.client.SystemaUserManager
import ai.systema.client.Tracker
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.SystemaKVStore
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID
import ai.systema.model.SystemaResult
import ai.systema.model.SystemaUser
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.RecommendationResponse
import ai.systema.model.response.SmartSearchResponse
import ai.systema.model.response.SmartSuggestResponse
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.wishlist.WishlistItem
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Url

/**
 * Single entry point implementing every client interface. Each call forwards to a delegate built
 * over the same connector, so all of them share its credentials, HTTP client, KV store and user
 * state. Configuration members not overridden below come from the connector through `by
 * connector`.
 */
class SystemaImpl internal constructor(
    internal val connector: Connector,
    override val meta: Map<String, Any>,
) : SystemaAI,
    Configuration by connector,
    Credentials,
    Tracker,
    Recommender,
    SmartSearch,
    SmartSuggest,
    SystemaUserManager {
    /**
     * Captured once at construction. apiKey, clientID, environment and proxyUrls read this
     * instance, while credentials reads connector.credentials on every access.
     */
    private val credentialsDelegate: Credentials = connector.credentials
    /**
     * All delegates are created eagerly, so constructing SystemaImpl builds every one of them even
     * if only one feature is used.
     */
    private val trackerDelegate: Tracker = Tracker(connector)
    /**
     * Typed as Recommender, so only that interface's methods are reachable through it. The
     * recommendation overrides below pass payload and requestOptions through unchanged and add no
     * checks of their own.
     */
    private val recommenderDelegate: Recommender = Recommender(connector)
    /**
     * Declared without a type, so its type is whatever SmartSearch(connector) returns. The two
     * smartSearch overrides below compile only while that type still offers both overloads.
     */
    private val smartSearchDelegate = SmartSearch(connector)
    /**
     * The same holds for suggest: the type is inferred from SmartSuggest(connector), and only the
     * two smartSuggest overrides use it.
     */
    private val smartSuggestDelegate = SmartSuggest(connector)
    /**
     * Backs clearUserIdHash, getUserSnapshot and setUserIdHash. It is built on the same connector
     * that fills the user field of outgoing requests through getRequestUser.
     */
    private val userManagerDelegate = SystemaUserManager(connector)

    /**
     * Read from the connector on each access rather than from credentialsDelegate.
     */
    override val credentials: Credentials
        get() = connector.credentials
    /**
     * Example: if connector.credentials later yields a different object, credentials.apiKey
     * follows the new object while this getter still returns the key read at construction.
     */
    override val apiKey: SystemaAPIKey
        get() = credentialsDelegate.apiKey
    override val clientID: SystemaClientID
        get() = credentialsDelegate.clientID
    /**
     * This value comes from the snapshot, whereas Connector.injectSystemaSettings writes
     * credentials.environment.value read from the connector at request time, so the two can differ
     * in the same way as apiKey.
     */
    override val environment: EnvironmentType
        get() = credentialsDelegate.environment
    /**
     * Also taken from the snapshot. Nothing in this class consults proxyUrls, and the shown
     * request paths take host, protocol and port from hosts instead.
     */
    override val proxyUrls: Map<EndpointType, Url>
        get() = credentialsDelegate.proxyUrls
    /**
     * These overrides forward to the connector on every access; nothing is cached here.
     */
    override val deviceManager: SystemaDeviceManager
        get() = connector.deviceManager
    /**
     * Nullable, and passed through as given when the connector has no engine.
     */
    override val engine: HttpClientEngine?
        get() = connector.engine
    /**
     * Connector.callApi and the recommendation endpoint look up their host here by EndpointType. A
     * missing entry throws IllegalStateException before any request is sent, and the entry's
     * protocol and port replace the HTTPS passed to the request builder.
     */
    override val hosts: Map<EndpointType, Url>
        get() = connector.hosts
    /**
     * The connector executes its statements with this same client, and the recommendation endpoint
     * sends its requests through it, so client-wide settings apply to every feature at once.
     */
    override val httpClient: HttpClient
        get() = connector.httpClient
    /**
     * The connector hands this store to Impersonate.clientUser and to each refreshSession call, so
     * the client user's session data is read and written here. SystemaInMemStorage is one
     * implementation, keeping entries in a map guarded by a Mutex.
     */
    override val kvStore: SystemaKVStore
        get() = connector.kvStore
    /**
     * Exposed for callers; nothing in this class reads it.
     */
    override val logLevel: SystemaLogLevel
        get() = connector.logLevel

    /**
     * Tracking calls come in pairs. The suspend form returns the result. The callback form hands
     * it to result and returns whatever the delegate returns.
     */
    override suspend fun trackAcquisitionComplete(
        order: PurchaseOrder,
        url: String,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackAcquisitionComplete(order, url, referrer)

    /**
     * Unlike the other callback overloads, this one is itself suspend, so it can only be called
     * from a coroutine.
     */
    override suspend fun trackAcquisitionComplete(
        order: PurchaseOrder,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackAcquisitionComplete(order, url, referrer, result)

    /**
     * The only tracking call where productId and url may be null.
     */
    override suspend fun trackContainerShown(
        productId: String?,
        containers: List<ItemContainer>,
        url: String?,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackContainerShown(productId, containers, url, referrer)

    /**
     * Not suspend, unlike the callback form of trackAcquisitionComplete, so it can be called
     * outside a coroutine, with the outcome delivered through result.
     */
    override fun trackContainerShown(
        productId: String?,
        containers: List<ItemContainer>,
        url: String?,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackContainerShown(productId, containers, url, referrer, result)

    /**
     * Takes a list of CartItem, while trackItemRelinquished takes a single CartItem. Adding
     * several items is one call, but removing them takes one call per item.
     */
    override suspend fun trackItemAcquired(
        productId: String,
        items: List<CartItem>,
        url: String,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackItemAcquired(productId, items, url, referrer)

    /**
     * Callback form of trackItemAcquired. It is not suspend, and productId and url are non-null as
     * in the suspend form.
     */
    override fun trackItemAcquired(
        productId: String,
        items: List<CartItem>,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackItemAcquired(productId, items, url, referrer, result)

    /**
     * Here and in trackPageViewed, referrer is non-null, unlike the other tracking calls, which
     * accept null.
     */
    override suspend fun trackItemClicked(
        productId: String,
        url: String,
        recId: String,
        referrer: String,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackItemClicked(productId, url, recId, referrer)

    /**
     * As in the suspend form, recId and referrer are non-null, so a caller with no referrer must
     * still pass a string rather than null.
     */
    override fun trackItemClicked(
        productId: String,
        url: String,
        recId: String,
        referrer: String,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackItemClicked(productId, url, recId, referrer, result)

    /**
     * Removes a single CartItem per call. Its referrer is nullable, unlike in trackItemClicked.
     */
    override suspend fun trackItemRelinquished(
        productId: String,
        item: CartItem,
        url: String,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackItemRelinquished(productId, item, url, referrer)

    override fun trackItemRelinquished(
        productId: String,
        item: CartItem,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackItemRelinquished(productId, item, url, referrer, result)

    /**
     * Overloads are chosen by argument count. Four arguments, such as (productId, url, recId,
     * referrer), select this form, and three select the variant without a productId.
     */
    override suspend fun trackPageViewed(
        productId: String,
        url: String,
        recId: String,
        referrer: String,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackPageViewed(productId, url, recId, referrer)

    /**
     * With the callback added, five arguments select this form and four select the callback form
     * without a productId further down.
     */
    override fun trackPageViewed(
        productId: String,
        url: String,
        recId: String,
        referrer: String,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackPageViewed(productId, url, recId, referrer, result)

    /**
     * Variant without a productId, for pages not tied to a product.
     */
    override suspend fun trackPageViewed(
        url: String,
        recId: String,
        referrer: String,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackPageViewed(url, recId, referrer)

    /**
     * Callback form of the page view without a productId. It is not suspend, and recId and
     * referrer stay non-null.
     */
    override fun trackPageViewed(
        url: String,
        recId: String,
        referrer: String,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackPageViewed(url, recId, referrer, result)

    /**
     * Wishlist calls mirror the cart ones: a list of WishlistItem when acquiring and a single
     * WishlistItem when relinquishing.
     */
    override suspend fun trackWishlistAcquired(
        productId: String,
        items: List<WishlistItem>,
        url: String,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackWishlistAcquired(productId, items, url, referrer)

    override fun trackWishlistAcquired(
        productId: String,
        items: List<WishlistItem>,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackWishlistAcquired(productId, items, url, referrer, result)

    /**
     * Removes one WishlistItem per call. Several removals need several calls.
     */
    override suspend fun trackWishlistRelinquished(
        productId: String,
        item: WishlistItem,
        url: String,
        referrer: String?,
    ): SystemaResult<HttpResponse> =
        trackerDelegate.trackWishlistRelinquished(productId, item, url, referrer)

    override fun trackWishlistRelinquished(
        productId: String,
        item: WishlistItem,
        url: String,
        referrer: String?,
        result: (SystemaResult<HttpResponse>) -> Unit
    ) = trackerDelegate.trackWishlistRelinquished(productId, item, url, referrer, result)

    /**
     * Recommendation calls follow the same suspend and callback pairing. Cart calls take a
     * CartRecommendationRequest, the others a RecommendationRequest. A null requestOptions is
     * passed through unchanged.
     */
    override suspend fun getCartComplementary(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getCartComplementary(payload, requestOptions)

    /**
     * Callback form of getCartComplementary. Its payload is the cart request type, not
     * RecommendationRequest, so the two families cannot share payload objects.
     */
    override fun getCartComplementary(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getCartComplementary(payload, requestOptions, result)

    /**
     * Cart related recommendations use the same CartRecommendationRequest as cart complementary,
     * and only the method called differs.
     */
    override suspend fun getCartRelated(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getCartRelated(payload, requestOptions)

    override fun getCartRelated(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getCartRelated(payload, requestOptions, result)

    /**
     * Category calls take a plain RecommendationRequest like the product calls. This class sets
     * and checks no fields on it, so which fields must be filled is decided past the delegate.
     */
    override suspend fun getCategoryPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getCategoryPopular(payload, requestOptions)

    override fun getCategoryPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getCategoryPopular(payload, requestOptions, result)

    override suspend fun getCategoryTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getCategoryTrending(payload, requestOptions)

    override fun getCategoryTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getCategoryTrending(payload, requestOptions, result)

    override suspend fun getComplementary(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getComplementary(payload, requestOptions)

    override fun getComplementary(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getComplementary(payload, requestOptions, result)

    /**
     * Popular and trending take the same request type as the product and category calls. The
     * variants differ only in the delegate method invoked.
     */
    override suspend fun getPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getPopular(payload, requestOptions)

    override fun getPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getPopular(payload, requestOptions, result)

    override suspend fun getRelated(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getRelated(payload, requestOptions)

    override fun getRelated(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getRelated(payload, requestOptions, result)

    override suspend fun getSimilar(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getSimilar(payload, requestOptions)

    override fun getSimilar(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getSimilar(payload, requestOptions, result)

    override suspend fun getTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<RecommendationResponse> =
        recommenderDelegate.getTrending(payload, requestOptions)

    override fun getTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit,
    ) = recommenderDelegate.getTrending(payload, requestOptions, result)

    /**
     * Search and suggest use the same pairing, with requestOptions passed through unchanged.
     */
    override suspend fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions?,
    ): SystemaResult<SmartSearchResponse> =
        smartSearchDelegate.smartSearch(payload, requestOptions)

    /**
     * Callback form of smartSearch. It is not suspend, so it can be used from ordinary code.
     */
    override fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<SmartSearchResponse>) -> Unit,
    ) = smartSearchDelegate.smartSearch(payload, requestOptions, result)

    /**
     * Suggest has its own delegate, separate from search, even though both are built from the same
     * connector.
     */
    override suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<SmartSuggestResponse> =
        smartSuggestDelegate.smartSuggest(payload, requestOptions)

    override fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<SmartSuggestResponse>) -> Unit
    ) = smartSuggestDelegate.smartSuggest(payload, requestOptions, result)

    /**
     * User-ID calls go to userManagerDelegate, so any validation it applies holds for callers of
     * this class too.
     */
    override suspend fun clearUserIdHash() = userManagerDelegate.clearUserIdHash()

    /**
     * Returns the delegate's SystemaUser snapshot. Because the call is suspend, it must be made
     * from a coroutine.
     */
    override suspend fun getUserSnapshot(): SystemaUser = userManagerDelegate.getUserSnapshot()

    /**
     * uid and the hash flag are passed through unchanged, and this class inspects neither of them.
     */
    override suspend fun setUserIdHash(uid: String, hash: Boolean) =
        userManagerDelegate.setUserIdHash(uid, hash)

    // Loads the dynamic configuration through the connector with its default arguments
    override suspend fun initialize() {
        // Assigns the connector's clientUser and then runs the throttled refresh. A second call
        // builds a new clientUser, while the refresh inside only runs once maxSessionDuration has
        // passed since the previous refresh. A request built before the first call fails with
        // UninitializedPropertyAccessException, since clientUser is lateinit and the builder runs
        // outside the try that would wrap it.
        connector.initialize()
    }
}
