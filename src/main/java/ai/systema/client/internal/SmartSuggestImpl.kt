/*
 * Runs a smart suggest request and returns a SystemaResult for it. The payload gets its settings
 * from connector.injectSystemaSettings, then goes to the endpoint, and a thrown exception becomes
 * an error result. The callback overload calls the suspend overload inside a newly launched
 * coroutine and reports through the given function.
 */
package ai.systema.client.internal

import ai.systema.client.SmartSuggest
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.helper.internal.applicationDispatcher
import ai.systema.model.SystemaResult
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmartSuggestImpl(
    private val connector: Connector,
    private val endpoint: EndpointSmartSuggest
) : SmartSuggest {

    override suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<SmartSuggestResponse> {
        // Catching here means a failure while injecting settings or in the endpoint call never
        // leaves this method as an exception.
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.smartSuggest(request, requestOptions)
            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }

    override fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<SmartSuggestResponse>) -> Unit
    ) {
        // Returns without waiting. The callback is invoked later from the coroutine on
        // applicationDispatcher.
        CoroutineScope(applicationDispatcher).launch {
            val response = smartSuggest(payload, requestOptions)
            // Success passes on the response value, and anything else passes on the stored error.
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }
}
