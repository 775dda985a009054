/*
 * Declares the smart-suggest client contract in a suspend form and a callback form, plus a factory
 * that builds the implementation from one connector, which it also hands to the endpoint.
 */
package ai.systema.client

import ai.systema.client.internal.SmartSuggestImpl
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.model.SystemaResult
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

interface SmartSuggest {
    suspend fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions? = null) : SystemaResult<SmartSuggestResponse>
    /**
     * The callback form passes the same result type to the lambda instead of returning it.
     */
    fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<SmartSuggestResponse>) -> Unit)
}

fun SmartSuggest(connector: Connector) : SmartSuggest = SmartSuggestImpl(connector, EndpointSmartSuggest(connector))
