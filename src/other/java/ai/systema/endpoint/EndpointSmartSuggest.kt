/*
 * Declares one suspend suggestion call returning a parsed SmartSuggestResponse; an omitted
 * RequestOptions argument becomes a fresh instance each call.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

@Suppress("unused")
interface EndpointSmartSuggest {
    suspend fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions = RequestOptions()): SmartSuggestResponse
}
