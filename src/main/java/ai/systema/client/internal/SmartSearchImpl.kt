/*
 * Runs a smart search request and reports the outcome as a SystemaResult. The payload first goes
 * through connector.injectSystemaSettings and then to the endpoint, and the reply or any exception
 * is wrapped. The callback overload runs the suspend overload in a new coroutine and passes its
 * result to the caller.
 */
package ai.systema.client.internal

import ai.systema.client.SmartSearch
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.helper.internal.applicationDispatcher
import ai.systema.model.SystemaResult
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmartSearchImpl(
    private val connector: Connector,
    private val endpoint: EndpointSmartSearch
) : SmartSearch {

    override suspend fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions?
    ): SystemaResult<SmartSearchResponse> {
        // Any Exception from the settings step or the endpoint call becomes an error result, so
        // callers check the result instead of catching.
        return try {
            val request = connector.injectSystemaSettings(payload)
            val resp = endpoint.smartSearch(request, requestOptions)
            SystemaResult.success(resp)
        } catch (e: Exception) {
            SystemaResult.error(e)
        }
    }

    override fun smartSearch(
        payload: SmartSearchRequest,
        requestOptions: RequestOptions?,
        result: (SystemaResult<SmartSearchResponse>) -> Unit
    ) {
        // Each call makes a new scope on applicationDispatcher and returns at once, and the
        // launched Job is not kept.
        CoroutineScope(applicationDispatcher).launch {
            val response = smartSearch(payload, requestOptions)
            // The result is rebuilt from its value or error before it goes to the callback.
            if (response.isSuccessful()) {
                result(SystemaResult.success(response.value()))
            } else {
                result(SystemaResult.error(response.error()))
            }
        }
    }
}
