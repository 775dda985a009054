package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointSmartSearchImpl
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

/**
 * Contract for the smart-search endpoint.
 *
 * The optional [RequestOptions] parameter defaults to `null`.
 */
interface EndpointSmartSearch {

    /**
     * Suspends, so it must run inside a coroutine. Callers omitting requestOptions pass null, and
     * an override inherits that default without redeclaring it.
     */
    suspend fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions? = null
    ): SmartSearchResponse
}

/**
 * Creates the default [EndpointSmartSearch] implementation, backed by [EndpointSmartSearchImpl].
 */
fun EndpointSmartSearch(connector: Connector): EndpointSmartSearch =
    EndpointSmartSearchImpl(connector)
