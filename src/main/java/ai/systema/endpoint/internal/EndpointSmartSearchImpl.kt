package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.endpoint.SystemaRoutes
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

/**
 * Implementation of the [EndpointSmartSearch] interface.
 *
 * This class is responsible for sending requests to perform smart search operations.
 *
 * @property connector The [Connector] instance used to interact with the HTTP API.
 */
internal class EndpointSmartSearchImpl(
    private val connector: Connector
) : EndpointSmartSearch {

    /**
     * Performs a smart search based on the given payload.
     *
     * @param payload A [SmartSearchRequest] instance containing the search query and parameters.
     * @param requestOptions Request options for the HTTP request.
     * @return A [SmartSearchResponse] containing the search results.
     * @throws IllegalArgumentException If the `query` field in the payload is empty.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun smartSearch(
        payload: SmartSearchRequest, requestOptions: RequestOptions?
    ): SmartSearchResponse {
        // Only null and "" are rejected, so a query of spaces is still sent. This fails before any
        // host lookup, so the exception is not wrapped.
        if (!payload.query.isNullOrEmpty()) {
            return sendRequest(payload, SystemaRoutes.SmartSearch, requestOptions)
        } else {
            throw IllegalArgumentException("'query' field cannot be empty")
        }
    }

    /**
     * Sends a request to the specified path with the given smart search payload.
     *
     * @param payload The smart search payload.
     * @param path The path to send the request to.
     * @param requestOptions Request options for the HTTP request.
     * @return A [SmartSearchResponse] containing the API response.
     * @throws IllegalStateException If no API endpoints are available.
     * @throws SystemaApiException If the API call fails.
     */
    private suspend fun sendRequest(
        payload: SmartSearchRequest, path: String, requestOptions: RequestOptions?
    ): SmartSearchResponse {
        // Uses the Search host, not Recommend. A missing entry throws IllegalStateException
        // outside the try, so it is not wrapped.
        val hostUrl = connector.hosts[EndpointType.Search] ?: throw IllegalStateException(
            "No API endpoints are available"
        )

        val httpRequestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post, path, URLProtocol.HTTPS, requestOptions, payload
        )
        // The configured Search host's host, protocol and port override the HTTPS default given to
        // the builder. They must be set after the builder is created.
        httpRequestBuilder.url.host = hostUrl.host
        httpRequestBuilder.url.protocol = hostUrl.protocol
        httpRequestBuilder.url.port = hostUrl.port

        // Any send or decode failure, including a body that does not decode into
        // SmartSearchResponse, is rethrown wrapped as SystemaApiException(e).
        try {
            return HttpStatement(httpRequestBuilder, connector.httpClient).execute()
                .call.body<SmartSearchResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

}
