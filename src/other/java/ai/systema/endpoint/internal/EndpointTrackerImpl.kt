/*
 * Sends shopper-tracking events to the tracker endpoint as HTTP POST requests and returns the raw
 * response. Each method follows the same path: serialize the event with jsonNoDefaults, look up
 * the Tracker host in the connector, build a POST to "v1/tracker" through
 * connector.httpRequestBuilder, overwrite its host, protocol and port with that host, then execute
 * it on the connector's shared httpClient. The connector is the only shared state, and its hosts
 * map must hold an EndpointType.Tracker entry before any call. Failures during execution, other
 * than coroutine cancellation, reach callers as SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.internal.jsonNoDefaults
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

/**
 * Keeps no mutable state of its own, so every call reads the connector's hosts and client at the
 * moment it runs.
 */
internal class EndpointTrackerImpl (private val connector: Connector) : EndpointTracker {
    override suspend fun sendPageViewEvent(event: PageViewEvent, requestOptions: RequestOptions?): HttpResponse {
        // Serialization runs outside the try block, so a serialization error reaches the caller as
        // is, not wrapped in SystemaApiException.
        val body = jsonNoDefaults.encodeToString(PageViewEvent.Companion.serializer(), event)
        // A missing Tracker entry throws IllegalStateException before any request is built; this
        // is also outside the try, so it is not wrapped either.
        val hostUrl = connector.hosts[EndpointType.Tracker]
                ?: throw IllegalStateException("No API endpoints are available")
        // The HTTPS protocol passed here is replaced inside apply by the host's own protocol, so
        // the scheme actually used is the one hostUrl carries.
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            // All three URL parts are copied so the request targets the configured tracker
            // exactly; for example, a tracker host given as http on port 8080 is reached over http
            // on 8080 rather than over the HTTPS passed above.
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            // The response is returned without this method checking its status, so callers must
            // inspect it themselves.
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception raised while executing, such as a network failure, is wrapped
            // so callers can handle one exception type.
            throw SystemaApiException(e)
        }
    }


    /**
     * Differs from sendPageViewEvent only in the serializer; any change to the request setup or
     * error handling has to be repeated in each of these methods to keep them consistent.
     */
    override suspend fun sendItemClickEvent(
        event: ItemClickEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(ItemClickEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
                ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            // Shares connector.httpClient with the other methods, so the client's configuration
            // applies to every event type alike.
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * Posts to the same "v1/tracker" path as the other events; only the JSON body differs from one
     * event type to the next.
     */
    override suspend fun sendContainerShownEvent(
        event: ContainerShownEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(ContainerShownEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * The same host lookup and wrapping rules apply here: a missing Tracker host throws
     * IllegalStateException, and an execution failure throws SystemaApiException.
     */
    override suspend fun sendCartItemAcquiredEvent(
        event: CartItemAcquiredEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(CartItemAcquiredEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * Removal events go to the same endpoint as additions, so only the serialized body tells them
     * apart.
     */
    override suspend fun sendCartItemRelinquishedEvent(
        event: CartItemRelinquishedEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(CartItemRelinquishedEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * Built exactly like the other cart events; requestOptions may be null and is passed straight
     * to the connector's builder.
     */
    override suspend fun sendCartItemAcquisitionCompleteEvent(
        event: CartItemAcquisitionCompleteEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(CartItemAcquisitionCompleteEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * Wishlist events use the Tracker host, the same one the cart and view events use.
     */
    override suspend fun sendWishlistItemAcquiredEvent(
        event: WishlistItemAcquiredEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(WishlistItemAcquiredEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * As in every method here, the request builder is created fresh per call, so concurrent calls
     * do not share URL changes.
     */
    override suspend fun sendWishlistItemRelinquishedEvent(
        event: WishlistItemRelinquishedEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(WishlistItemRelinquishedEvent.Companion.serializer(), event)
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        ).apply {
            url.host = hostUrl.host
            url.protocol = hostUrl.protocol
            url.port = hostUrl.port
        }
        try {
            return HttpStatement(requestBuilder, connector.httpClient).execute()
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in sendPageViewEvent, so cancelling the caller's
            // scope stops this send without it appearing as an API error.
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }
}
