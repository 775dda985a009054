/*
 * Declares the search client as a suspend call that returns SystemaResult<SmartSearchResponse> and
 * a callback overload, plus a factory that passes one Connector to SmartSearchImpl and to its
 * EndpointSmartSearch.
 */
package ai.systema.client

import ai.systema.client.internal.SmartSearchImpl
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.model.SystemaResult
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

interface SmartSearch {
    suspend fun smartSearch(payload: SmartSearchRequest, requestOptions: RequestOptions? = null): SystemaResult<SmartSearchResponse>

    /**
     * smartSearch(payload) { ... } with a trailing lambda picks this overload, while
     * smartSearch(payload) alone picks the suspend form and needs a coroutine.
     */
    fun smartSearch(payload: SmartSearchRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<SmartSearchResponse>) -> Unit)
}

fun SmartSearch(connector: Connector) : SmartSearch = SmartSearchImpl(
    connector,
    EndpointSmartSearch(connector)
)
