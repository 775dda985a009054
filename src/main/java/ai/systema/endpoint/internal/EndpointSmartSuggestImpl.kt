/*
 * Rejects a blank query, then posts the smart-suggest request to SystemaRoutes.SmartSuggest on the
 * connector's Search host and decodes the reply as SmartSuggestResponse. sendRequest builds the
 * request through the connector, points it at that host, and turns failures other than
 * cancellation into SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.endpoint.SystemaRoutes
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

internal class EndpointSmartSuggestImpl(private val connector: Connector) : EndpointSmartSuggest {
    override suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?
    ): SmartSuggestResponse {
        // An empty or whitespace-only query, such as "  ", is rejected here, before the connector
        // or the network is touched.
        if(payload.query.isBlank()) {
            throw IllegalArgumentException("'query' field cannot be blank")
        }
        return sendRequest(payload, SystemaRoutes.SmartSuggest, requestOptions)
    }

    private suspend fun sendRequest(
        payload: SmartSuggestRequest,
        path: String,
        requestOptions: RequestOptions?
    ): SmartSuggestResponse {
        // This IllegalStateException is thrown outside the try below, so it reaches the caller
        // unwrapped.
        val hostUrl = connector.hosts[EndpointType.Search]
            ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            path,
            URLProtocol.HTTPS,
            requestOptions,
            payload
        )

        // Host, protocol and port come from the configured Search host, so the HTTPS passed to the
        // builder is replaced by that host's protocol.
        requestBuilder.url.host = hostUrl.host
        requestBuilder.url.protocol = hostUrl.protocol
        requestBuilder.url.port = hostUrl.port

        return try {
            HttpStatement(requestBuilder, connector.httpClient).execute().call.body()
        } catch (e: CancellationException) {
            // Cancellation is rethrown unwrapped so the coroutine still ends as cancelled rather
            // than as an API error.
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }
}
