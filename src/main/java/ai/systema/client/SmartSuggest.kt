package ai.systema.client

import ai.systema.connection.RequestOptions
import ai.systema.model.SystemaResult
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

interface SmartSuggest {
    suspend fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions? = null) : SystemaResult<SmartSuggestResponse>
    /**
     * Non-suspending overload that hands the result to the callback instead of returning it.
     */
    fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions? = null, result: (SystemaResult<SmartSuggestResponse>) -> Unit)
}
