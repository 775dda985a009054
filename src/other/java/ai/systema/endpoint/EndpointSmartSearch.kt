/*
 * Declares one suspend search call returning a parsed SmartSearchResponse, with per-call
 * RequestOptions defaulting to a fresh instance.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

@Suppress("unused")
interface EndpointSmartSearch {
    suspend fun smartSearch(payload: SmartSearchRequest, requestOptions: RequestOptions = RequestOptions()): SmartSearchResponse
}
