/*
 * Sends tracking events of eight kinds to the tracker service, each as one POST. Every public
 * method hands its event to sendRequest, which looks up the connector's host for
 * EndpointType.Tracker and builds the request on the same SystemaRoutes.Tracker path for every
 * kind. It then returns the raw HttpResponse. The event kinds differ only in the body that the
 * connector serializes, not in route or method. Failures other than cancellation reach the caller
 * as SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.endpoint.SystemaRoutes
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

internal class EndpointTrackerImpl(private val connector: Connector) : EndpointTracker {
    /**
     * Each send method only selects the typed overload; the event and the requestOptions, which
     * may be null, go straight to sendRequest and from there to the connector.
     */
    override suspend fun sendPageViewEvent(
        event: PageViewEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendItemClickEvent(
        event: ItemClickEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendContainerShownEvent(
        event: ContainerShownEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendCartItemAcquiredEvent(
        event: CartItemAcquiredEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendCartItemRelinquishedEvent(
        event: CartItemRelinquishedEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendCartItemAcquisitionCompleteEvent(
        event: CartItemAcquisitionCompleteEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendWishlistItemAcquiredEvent(
        event: WishlistItemAcquiredEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }

    override suspend fun sendWishlistItemRelinquishedEvent(
        event: WishlistItemRelinquishedEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        return sendRequest(event, requestOptions)
    }


    /**
     * body is typed as Any, so nothing here checks that it is one of the event models; how it is
     * encoded is left to connector.httpRequestBuilder.
     */
    private suspend fun sendRequest(body: Any, requestOptions: RequestOptions?): HttpResponse {
        // A missing Tracker host fails with IllegalStateException before any request is built, and
        // because this is outside the try below it is not wrapped in SystemaApiException.
        val hostUrl = connector.hosts[EndpointType.Tracker]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            SystemaRoutes.Tracker,
            URLProtocol.HTTPS,
            requestOptions,
            body
        )

        // The HTTPS passed to the builder is overridden by the Tracker host URL's protocol, host
        // and port, so a host configured with http or a custom port is used as given.
        requestBuilder.url.host = hostUrl.host
        requestBuilder.url.protocol = hostUrl.protocol
        requestBuilder.url.port = hostUrl.port

        return try {
            // Any exception but a cancellation from executing the call or reading the response is
            // rethrown as SystemaApiException wrapping the original.
            HttpStatement(requestBuilder, connector.httpClient).execute().call.body()
        } catch (e: CancellationException) {
            // Rethrown as is so that coroutine cancellation propagates instead of being reported
            // as an API failure.
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }
}
