/*
 * Sends a smart-search query as a JSON POST and decodes the reply into a SmartSearchResponse.
 * smartSearch checks the query first, then sendRequest serializes the payload and builds the
 * request through the shared Connector. It then points the request at the Connector's Search host
 * and maps failures to SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.internal.jsonNoDefaults
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

internal class EndpointSmartSearchImpl(private val connector: Connector) : EndpointSmartSearch {
    override suspend fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions?,
    ): SmartSearchResponse =
        when {
            // Only a null or "" query is rejected here, before any serialization or network work;
            // a whitespace-only query such as "  " passes.
            payload.query.isNullOrEmpty() ->
                throw IllegalArgumentException("'query' field cannot be empty")
            else ->
                sendRequest(payload, "v1/smart-search", requestOptions)
        }

    private suspend fun sendRequest(
        payload: SmartSearchRequest,
        path: String,
        requestOptions: RequestOptions?,
    ): SmartSearchResponse {
        val body = jsonNoDefaults.encodeToString(
            SmartSearchRequest.serializer(),
            payload
        )

        // A Connector with no Search entry in its hosts map fails here, before a request is built.
        val hostUrl = connector.hosts[EndpointType.Search] ?: throw IllegalStateException("No API endpoints are available")

        val requestBuilder: HttpRequestBuilder = connector.httpRequestBuilder(
            method = HttpMethod.Post,
            endpoint = path,
            urlProtocol = URLProtocol.HTTPS,
            requestOptions = requestOptions,
            body = body,
        )

        // Apply the proper endpoint URL
        requestBuilder.url.host = hostUrl.host
        // The stored host URL's protocol and port replace those set by the builder, so the HTTPS
        // passed above is overridden by whatever hostUrl holds.
        requestBuilder.url.protocol = hostUrl.protocol
        requestBuilder.url.port = hostUrl.port

        try {
            // receive both sends the request and decodes the body into the response type.
            return HttpStatement(requestBuilder, connector.httpClient).receive<SmartSearchResponse>()
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first to let
            // coroutine cancellation propagate unwrapped.
            throw e
        } catch (e: Exception) {
            // Any other exception from sending or decoding reaches the caller as a
            // SystemaApiException.
            throw SystemaApiException(e)
        }
    }
}
