package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.endpoint.SystemaRoutes
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import kotlinx.coroutines.CancellationException

/**
 * Implementation of the [EndpointRecommendation] interface.
 *
 * This class is responsible for sending requests to obtain various recommendations.
 *
 * @property connector The [Connector] instance used to interact with the HTTP API.
 */
internal class EndpointRecommendationImpl(
    private val connector: Connector
) : EndpointRecommendation {

    /**
     * Retrieves related cart items based on the given payload.
     *
     * @param payload A [CartRecommendationRequest] instance containing the cart details.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the related cart items.
     * @throws IllegalArgumentException If the `id` field in the payload is empty.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getCartRelated(
        payload: CartRecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Only null and "" are rejected here, so an id of spaces such as "  " is still sent. The
        // product calls use isNullOrBlank instead. The check runs before any host lookup or
        // network call, so this exception is never wrapped in SystemaApiException.
        if (!payload.id.isNullOrEmpty()) {
            return sendCartRecommendationRequest(
                payload, SystemaRoutes.CartRelated, requestOptions
            )
        } else {
            throw IllegalArgumentException("'id' field cannot be empty")
        }
    }

    /**
     * Retrieves complementary cart items based on the given payload.
     *
     * @param payload A [CartRecommendationRequest] instance containing the cart details.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the complementary cart items.
     * @throws IllegalArgumentException If the `id` field in the payload is empty.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getCartComplementary(
        payload: CartRecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Same rule as getCartRelated: a null or empty id fails, but a whitespace-only id passes.
        if (!payload.id.isNullOrEmpty()) {
            return sendCartRecommendationRequest(
                payload, SystemaRoutes.CartComplementary, requestOptions
            )
        } else {
            throw IllegalArgumentException("'id' field cannot be empty")
        }
    }

    /**
     * Retrieves related items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance containing the ID for related items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the related items.
     * @throws IllegalArgumentException If the `id` field in the payload is blank.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getRelated(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Blank check: null, "" and "   " are all rejected before a request is built.
        if (!payload.id.isNullOrBlank()) {
            return sendRequest(payload, SystemaRoutes.ProductRelated, requestOptions)
        } else {
            throw IllegalArgumentException("'id' field cannot be blank")
        }
    }

    /**
     * Retrieves complementary items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance containing the ID for complementary items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the complementary items.
     * @throws IllegalArgumentException If the `id` field in the payload is blank.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getComplementary(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Same blank rule as getRelated.
        if (!payload.id.isNullOrBlank()) {
            return sendRequest(payload, SystemaRoutes.ProductComplementary, requestOptions)
        } else {
            throw IllegalArgumentException("'id' field cannot be blank")
        }
    }

    /**
     * Retrieves similar items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance containing the ID for similar items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing similar items.
     * @throws IllegalArgumentException If the `id` field in the payload is blank.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getSimilar(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Same blank rule as getRelated.
        if (!payload.id.isNullOrBlank()) {
            return sendRequest(payload, SystemaRoutes.ProductSimilar, requestOptions)
        } else {
            throw IllegalArgumentException("'id' field cannot be blank")
        }
    }

    /**
     * Retrieves trending category items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance containing the category for trending items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing trending category items.
     * @throws IllegalArgumentException If the `category` field is empty or the `id` field is not null.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getCategoryTrending(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Category is required, Id should be null.
        if (!payload.category.isNullOrEmpty()) {
            // Any non-null id fails, including "", so callers must leave id unset rather than
            // empty. Category only has to be non-empty, so a category of spaces passes.
            if (payload.id != null) {
                throw IllegalArgumentException("'id' field should be null")
            }
            return sendRequest(payload, SystemaRoutes.CategoryTrending, requestOptions)
        } else {
            throw IllegalArgumentException("'category' field cannot be empty")
        }
    }

    /**
     * Retrieves popular category items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance containing the category for popular items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing popular category items.
     * @throws IllegalArgumentException If the `category` field is empty or the `id` field is not null.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getCategoryPopular(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Category is required, Id should be null.
        if (!payload.category.isNullOrEmpty()) {
            // Same rule as getCategoryTrending: any non-null id, even "", is rejected.
            if (payload.id != null) {
                throw IllegalArgumentException("'id' field should be null")
            }
            return sendRequest(payload, SystemaRoutes.CategoryPopular, requestOptions)
        } else {
            throw IllegalArgumentException("'category' field cannot be empty")
        }
    }

    /**
     * Retrieves trending items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance for retrieving trending items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing trending items.
     * @throws IllegalArgumentException If the `category` or `id` field is not null.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getTrending(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Category and Id should be null.
        if (payload.id == null && payload.category == null) {
            // Reached only when both id and category are null. An empty string in either counts as
            // set and leads to the throw below.
            return sendRequest(payload, SystemaRoutes.Trending, requestOptions)
        } else {
            // One message covers both fields, so it does not say which one was set.
            throw IllegalArgumentException("'category' or 'id' field should be null")
        }
    }

    /**
     * Retrieves popular items based on the given payload.
     *
     * @param payload A [RecommendationRequest] instance for retrieving popular items.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing popular items.
     * @throws IllegalArgumentException If the `category` or `id` field is not null.
     * @throws SystemaApiException If the API call fails.
     */
    override suspend fun getPopular(
        payload: RecommendationRequest, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Category and Id should be null.
        if (payload.id == null && payload.category == null) {
            // Same rule as getTrending: an empty string in id or category still counts as set.
            return sendRequest(payload, SystemaRoutes.Popular, requestOptions)
        } else {
            throw IllegalArgumentException("'category' or 'id' field should be null")
        }
    }

    /**
     * Sends a request to the specified path with the given recommendation payload.
     *
     * @param payload The recommendation payload.
     * @param path The path to send the request to.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the API response.
     * @throws IllegalStateException If no API endpoints are available.
     * @throws SystemaApiException If the API call fails.
     */
    private suspend fun sendRequest(
        payload: RecommendationRequest, path: String, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // The host lookup comes first and sits outside the try. A missing Recommend host therefore
        // surfaces as IllegalStateException, not SystemaApiException, and no request is built.
        val hostUrl = connector.hosts[EndpointType.Recommend] ?: throw IllegalStateException(
            "No API endpoints are available"
        )

        val httpRequestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post, path, URLProtocol.HTTPS, requestOptions, payload
        )
        // The builder is given HTTPS above, but these three assignments replace host, protocol and
        // port with the configured Recommend host, so that host's scheme and port win. They must
        // run after the builder is created, or its own URL would overwrite them.
        httpRequestBuilder.url.host = hostUrl.host
        httpRequestBuilder.url.protocol = hostUrl.protocol
        httpRequestBuilder.url.port = hostUrl.port

        // Every exception but a cancellation from sending or decoding is rethrown wrapped as
        // SystemaApiException(e). That includes a body that does not decode into
        // RecommendationResponse. Validation errors from the public methods are thrown earlier and
        // stay IllegalArgumentException.
        try {
            return HttpStatement(httpRequestBuilder, connector.httpClient).execute()
                .call.body<RecommendationResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

    /**
     * Sends a request to the specified path with the given cart recommendation payload.
     *
     * @param payload The cart recommendation payload.
     * @param path The path to send the request to.
     * @param requestOptions Request options for the HTTP request.
     * @return A [RecommendationResponse] containing the API response.
     * @throws IllegalStateException If no API endpoints are available.
     * @throws SystemaApiException If the API call fails.
     */
    private suspend fun sendCartRecommendationRequest(
        payload: CartRecommendationRequest, path: String, requestOptions: RequestOptions?
    ): RecommendationResponse {
        // Same order as sendRequest: host lookup outside the try, then build, override the URL,
        // and execute. Only the payload type differs.
        val hostUrl = connector.hosts[EndpointType.Recommend] ?: throw IllegalStateException(
            "No API endpoints are available"
        )

        val httpRequestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post, path, URLProtocol.HTTPS, requestOptions, payload
        )
        // The configured Recommend host's host, protocol and port replace the HTTPS default passed
        // to the builder.
        httpRequestBuilder.url.host = hostUrl.host
        httpRequestBuilder.url.protocol = hostUrl.protocol
        httpRequestBuilder.url.port = hostUrl.port

        // Any send or decode failure is rethrown wrapped as SystemaApiException(e).
        try {
            return HttpStatement(httpRequestBuilder, connector.httpClient).execute()
                .call.body<RecommendationResponse>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SystemaApiException(e)
        }
    }

}
