/*
 * Declares the client calls for fetching product recommendations and a factory that builds them
 * from a Connector. Each recommendation kind comes as a pair: a suspend function that returns a
 * SystemaResult<RecommendationResponse>, and an overload that passes the same result type to a
 * callback. The factory gives one Connector both to RecommenderImpl and to the
 * EndpointRecommendation it builds, so the implementation and its endpoint share one connection.
 */
package ai.systema.client

import ai.systema.client.internal.RecommenderImpl
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.model.SystemaResult
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

interface Recommender {

    /**
     * Calling getRelated(payload) with no trailing lambda resolves to this suspend overload, so it
     * must run inside a coroutine; requestOptions may stay null.
     */
    suspend fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>
    /**
     * Because result is the last parameter and requestOptions has a default, callers can write
     * getRelated(payload) { result -> ... } from code that is not suspending.
     */
    fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)


    suspend fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>
    fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)


    suspend fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>
    fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)


    suspend fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)

    suspend fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)

    /**
     * Trending and popular default to an empty RecommendationRequest(), so getTrending() can be
     * called with no arguments; the related, similar and category calls require a payload.
     */
    suspend fun getTrending(payload: RecommendationRequest = RecommendationRequest(), requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getTrending(payload: RecommendationRequest = RecommendationRequest(), requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)

    suspend fun getPopular(payload: RecommendationRequest = RecommendationRequest(), requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getPopular(payload: RecommendationRequest = RecommendationRequest(), requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)

    /**
     * Cart calls take a CartRecommendationRequest instead of a RecommendationRequest but return
     * the same response type as the single-item calls.
     */
    suspend fun getCartRelated(payload: CartRecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getCartRelated(payload: CartRecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)


    suspend fun getCartComplementary(payload: CartRecommendationRequest, requestOptions: RequestOptions? = null): SystemaResult<RecommendationResponse>

    fun getCartComplementary(payload: CartRecommendationRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<RecommendationResponse>) -> Unit)

}

/**
 * It is named like the interface, so Recommender(connector) reads as a constructor call while
 * returning a RecommenderImpl typed as the interface.
 */
fun Recommender(connector: Connector) : Recommender
    = RecommenderImpl(connector, EndpointRecommendation(connector))
