package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointSmartSuggestImpl
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

/**
 * Contract for the smart-suggest endpoint.
 *
 * The optional [RequestOptions] parameter defaults to `null`.
 */
interface EndpointSmartSuggest {

    /**
     * A suspend function, so call it from a coroutine or another suspend function. Leaving out
     * requestOptions passes null, and overrides keep that default.
     */
    suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions? = null
    ): SmartSuggestResponse
}

/** Creates the default [EndpointSmartSuggest] implementation, backed by [EndpointSmartSuggestImpl]. */
fun EndpointSmartSuggest(connector: Connector): EndpointSmartSuggest =
    EndpointSmartSuggestImpl(connector)
