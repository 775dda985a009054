/*
 * Sends a suggestion query as a JSON POST to the v1/suggest path and decodes the reply into a
 * SmartSuggestResponse. smartSuggest rejects a blank query, then sendRequest serializes the
 * payload and builds the request through the shared Connector. It then redirects the request to
 * the Connector's Search host, the same host the smart-search endpoint uses, and maps failures to
 * SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.internal.jsonNoDefaults
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

internal class EndpointSmartSuggestImpl(private val connector: Connector) : EndpointSmartSuggest {
    override suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?,
    ): SmartSuggestResponse =
        when {
            // isBlank rejects "", "  " and other whitespace-only queries, which is stricter than
            // the smart-search check.
            payload.query.isBlank() ->
                throw IllegalArgumentException("'query' field cannot be blank")
            else ->
                sendRequest(payload, "v1/suggest", requestOptions)
        }

    private suspend fun sendRequest(
        payload: SmartSuggestRequest,
        path: String,
        requestOptions: RequestOptions?,
    ): SmartSuggestResponse {
        val body = jsonNoDefaults.encodeToString(
            SmartSuggestRequest.serializer(),
            payload
        )

        // If no Search host is configured, this throws IllegalStateException rather than
        // SystemaApiException.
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
        // Protocol and port come from hostUrl, overriding the HTTPS protocol and the port the
        // builder set.
        requestBuilder.url.protocol = hostUrl.protocol
        requestBuilder.url.port = hostUrl.port

        try {
            return HttpStatement(requestBuilder, connector.httpClient).receive<SmartSuggestResponse>()
        } catch (e: CancellationException) {
            // Rethrown before the general catch so that cancelling the calling coroutine is not
            // reported as an API failure.
            throw e
        } catch (e: Exception) {
            // Network and decoding errors are wrapped, keeping the original exception as the
            // cause.
            throw SystemaApiException(e)
        }
    }
}
