/*
 * Implements the recommendation client by forwarding each kind of request (related, complementary,
 * similar, category trending, category popular, trending, popular, cart related, cart
 * complementary) to the matching endpoint call. Every kind has two forms. The suspend form first
 * passes the payload through the connector's settings injection, sends the result to the endpoint,
 * and wraps the response or any thrown Exception in a SystemaResult. The callback form launches a
 * new coroutine on applicationDispatcher, calls the suspend form and hands its outcome to the
 * caller's lambda. The class keeps no mutable state; the connector and endpoint are the only
 * things its methods share.
 */
package ai.systema.client.internal

import ai.systema.client.Recommender
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.helper.internal.applicationDispatcher
import ai.systema.model.SystemaResult
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only the connector, used to prepare each payload, and the endpoint, used to send it; both
 * are fixed at construction, so every call on one instance goes through the same pair.
 */
internal class RecommenderImpl(private val connector: Connector, private val endpoint: EndpointRecommendation) : Recommender {

    override suspend fun getRelated(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        // Both the injection step and the network call sit inside the try, so a failure in either
        // comes back as an error result and not as a thrown Exception.
        return try {
            // The endpoint gets the object returned by injectSystemaSettings, not the caller's
            // payload, so the order of these two lines matters.
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getRelated(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Returns as soon as the coroutine is launched; the lambda runs later on
     * applicationDispatcher, not on the caller's thread, and the caller gets no Job with which to
     * wait for or cancel the call.
     */
    override fun getRelated(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            // Reuses the suspend overload, so the try/catch there also governs this path and its
            // failures reach the lambda as an error result.
            val response = getRelated(payload, requestOptions)
            // Unwraps the result and builds a new one of the same kind, so the lambda sees exactly
            // one outcome: the response value on success or the caught exception on failure.
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }

    /**
     * Same shape as getRelated, but sent through the endpoint's complementary call.
     */
    override suspend fun getComplementary(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getComplementary(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Callback form of getComplementary; like every callback form here, it starts its own
     * CoroutineScope on each call.
     */
    override fun getComplementary(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getComplementary(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }

    /**
     * Same shape as getRelated, sent through the similar call.
     */
    override suspend fun getSimilar(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getSimilar(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Delivers the getSimilar outcome to the lambda from a newly launched coroutine.
     */
    override fun getSimilar(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getSimilar(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }


    /**
     * Same shape as getRelated, sent through the category trending call; the payload type is the
     * same RecommendationRequest.
     */
    override suspend fun getCategoryTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getCategoryTrending(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Callback form of getCategoryTrending, following the success/error split used by getRelated.
     */
    override fun getCategoryTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getCategoryTrending(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }


    /**
     * Same shape as getRelated, sent through the category popular call.
     */
    override suspend fun getCategoryPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getCategoryPopular(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Callback form of getCategoryPopular.
     */
    override fun getCategoryPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getCategoryPopular(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }


    /**
     * Same shape as getRelated, sent through the trending call.
     */
    override suspend fun getTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getTrending(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Callback form of getTrending.
     */
    override fun getTrending(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getTrending(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }


    /**
     * Same shape as getRelated, sent through the popular call.
     */
    override suspend fun getPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getPopular(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }
    /**
     * Callback form of getPopular.
     */
    override fun getPopular(
        payload: RecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getPopular(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }

    /**
     * Takes a CartRecommendationRequest instead of a RecommendationRequest but passes it through
     * the same injectSystemaSettings call before sending it to the cart related call.
     */
    override suspend fun getCartRelated(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            // The cart payload goes through the same injection step as the item payloads, so the
            // endpoint again receives the returned object.
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getCartRelated(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }

    /**
     * Callback form of getCartRelated; errors come through the same try/catch in the suspend form.
     */
    override fun getCartRelated(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getCartRelated(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }
    /**
     * Cart counterpart of getComplementary, with the same inject, send and wrap order as
     * getCartRelated.
     */
    override suspend fun getCartComplementary(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<RecommendationResponse> {
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.getCartComplementary(request, requestOptions)

            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }

    /**
     * Last callback form; like the others, it returns at once and reports the getCartComplementary
     * outcome to the lambda from applicationDispatcher.
     */
    override fun getCartComplementary(
        payload: CartRecommendationRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<RecommendationResponse>) -> Unit
    ) {
        CoroutineScope(applicationDispatcher).launch {
            val response = getCartComplementary(payload, requestOptions)
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }
}
