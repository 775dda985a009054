/*
 * Sends recommendation queries as POST requests with JSON bodies and decodes each reply as a
 * RecommendationResponse. Each public method first checks which of the payload's id and category
 * fields are set for its kind of query. It then passes the payload and a fixed v1 path to one of
 * two private senders, one for each request type. Both senders encode the payload, build the
 * request through the shared Connector, point its URL at the host configured for
 * EndpointType.Recommend, and wrap call failures in SystemaApiException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.helper.internal.jsonNoDefaults
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

/**
 * Keeps no state besides the connector, which each call reads for the hosts, the request builder
 * and the HTTP client.
 */
internal class EndpointRecommendationImpl(private val connector: Connector) : EndpointRecommendation {
    
    override suspend fun getCartRelated(payload: CartRecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // Cart queries reject only a null or empty id, while the product queries below use
        // isNullOrBlank and so also reject an id made only of whitespace.
        require(!payload.id.isNullOrEmpty()) { "'id' field cannot be empty" }
        return sendCartRecommendationRequest(payload, "v1/cart/related", requestOptions)
    }
    
    override suspend fun getCartComplementary(payload: CartRecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(!payload.id.isNullOrEmpty()) { "'id' field cannot be empty" }
        return sendCartRecommendationRequest(payload, "v1/cart/complementary", requestOptions)
    }
    
    override suspend fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // A blank id such as " " fails here with IllegalArgumentException before any network call
        // is made.
        require(!payload.id.isNullOrBlank()) { "'id' field cannot be blank" }
        return sendRequest(payload, "v1/product/related", requestOptions)
    }
    
    override suspend fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(!payload.id.isNullOrBlank()) { "'id' field cannot be blank" }
        return sendRequest(payload, "v1/product/complementary", requestOptions)
    }
    
    override suspend fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(!payload.id.isNullOrBlank()) { "'id' field cannot be blank" }
        return sendRequest(payload, "v1/product/similar", requestOptions)
    }
    
    override suspend fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(!payload.category.isNullOrEmpty()) { "'category' field cannot be empty" }
        // Category queries must not carry an id, so a payload with both category and id set fails
        // here, and so does an empty category "".
        require(payload.id == null) { "'id' field should be null" }
        return sendRequest(payload, "v1/category/trending", requestOptions)
    }
    
    override suspend fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(!payload.category.isNullOrEmpty()) { "'category' field cannot be empty" }
        require(payload.id == null) { "'id' field should be null" }
        return sendRequest(payload, "v1/category/popular", requestOptions)
    }
    
    override suspend fun getTrending(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // Both fields must be null, so a payload with category "shoes" and a null id is still
        // rejected.
        require(payload.id == null && payload.category == null) { "'category' or 'id' field should be null" }
        return sendRequest(payload, "v1/main/trending", requestOptions)
    }
    
    override suspend fun getPopular(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(payload.id == null && payload.category == null) { "'category' or 'id' field should be null" }
        return sendRequest(payload, "v1/main/popular", requestOptions)
    }
    
    private suspend fun sendRequest(payload: RecommendationRequest, urlPath: String, requestOptions: RequestOptions?): RecommendationResponse {
        // Encoding happens outside the try block below, so a serialization error reaches the
        // caller unwrapped rather than as SystemaApiException.
        val body = jsonNoDefaults.encodeToString(RecommendationRequest.serializer(), payload)
        val hostURL = connector.hosts[EndpointType.Recommend] ?: throw IllegalStateException("No API endpoints are available")
        // The relative path and request options go into the builder here, and the body is the JSON
        // string encoded above.
        val requestBuilder = connector.httpRequestBuilder(HttpMethod.Post, urlPath, URLProtocol.HTTPS, requestOptions, body)
        // The configured recommend host overrides host, protocol and port of the built request
        requestBuilder.url.host = hostURL.host
        requestBuilder.url.protocol = hostURL.protocol
        requestBuilder.url.port = hostURL.port
        // Only the HTTP call is wrapped, so a missing recommend host surfaces as
        // IllegalStateException rather than SystemaApiException. Any exception but a cancellation
        // from the call or from reading the response is rethrown as SystemaApiException carrying
        // the original cause.
        try {
            return connector.httpClient.request<RecommendationResponse>(requestBuilder)
        } catch (e: CancellationException) {
            // Rethrowing cancellation unchanged lets coroutine cancellation reach the caller
            // instead of turning into an API error.
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }
    
    /**
     * Follows the same steps as sendRequest, in the same order, and differs only in the serializer
     * used for the cart payload.
     */
    private suspend fun sendCartRecommendationRequest(payload: CartRecommendationRequest, urlPath: String, requestOptions: RequestOptions?): RecommendationResponse {
        val body = jsonNoDefaults.encodeToString(CartRecommendationRequest.serializer(), payload)
        val hostURL = connector.hosts[EndpointType.Recommend] ?: throw IllegalStateException("No API endpoints are available")
        val requestBuilder = connector.httpRequestBuilder(HttpMethod.Post, urlPath, URLProtocol.HTTPS, requestOptions, body)
        // The configured recommend host overrides host, protocol and port of the built request
        requestBuilder.url.host = hostURL.host
        requestBuilder.url.protocol = hostURL.protocol
        requestBuilder.url.port = hostURL.port
        // Errors are wrapped the same way as in sendRequest: cancellation passes through unchanged
        // and every other exception becomes SystemaApiException.
        try {
            return connector.httpClient.request<RecommendationResponse>(requestBuilder)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }
}
