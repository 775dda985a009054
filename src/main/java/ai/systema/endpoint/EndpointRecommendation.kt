/*
 * Declares the recommendation calls as suspend functions, each taking a request payload and
 * optional request options and returning a RecommendationResponse. The top-level factory of the
 * same name passes a Connector to EndpointRecommendationImpl, so callers get the endpoint by
 * handing over a connector. They then invoke the methods from a coroutine or another suspend
 * function.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointRecommendationImpl
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

/**
 * Contract for the product recommendation endpoints.
 *
 * Every method has the same `(payload, requestOptions?)` signature, where
 * `requestOptions` defaults to `null`.
 */
interface EndpointRecommendation {

    /**
     * The cart variants take a CartRecommendationRequest instead of a RecommendationRequest. All
     * variants share one response type, so results can be handled the same way.
     */
    suspend fun getCartRelated(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getCartComplementary(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    /**
     * From here on, every method takes the same RecommendationRequest type, so one payload
     * instance can be passed to several of these calls.
     */
    suspend fun getRelated(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getComplementary(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getSimilar(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getCategoryTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getCategoryPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse

    suspend fun getPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions? = null
    ): RecommendationResponse
}

/**
 * Creates the default [EndpointRecommendation] implementation, backed by [EndpointRecommendationImpl].
 */
fun EndpointRecommendation(connector: Connector): EndpointRecommendation =
    EndpointRecommendationImpl(connector)
