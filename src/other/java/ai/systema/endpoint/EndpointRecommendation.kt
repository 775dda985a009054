/*
 * Declares the recommendation calls as suspend functions that each take a request payload and
 * return a RecommendationResponse. Cart-based calls take a CartRecommendationRequest and all
 * others take a RecommendationRequest. Each default RequestOptions() is evaluated anew on every
 * call, and implementations inherit these defaults because overrides may not redeclare them.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

/**
 * Silences warnings for members that nothing in this module calls.
 */
@Suppress("unused")
interface EndpointRecommendation {

    /**
     * Cart variants work from a CartRecommendationRequest rather than a single-item request.
     */
    suspend fun getCartRelated(payload: CartRecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
    suspend fun getCartComplementary(payload: CartRecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse

    suspend fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
    suspend fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
    suspend fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse

    /**
     * Category-scoped variants share the RecommendationRequest type with the general ones below.
     */
    suspend fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
    suspend fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse

    suspend fun getTrending(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
    suspend fun getPopular(payload: RecommendationRequest, requestOptions: RequestOptions = RequestOptions()): RecommendationResponse
}
