/*
 * Declares suspending steps that load or refresh dynamic configuration and then build a route or
 * payload for an action type. Either build step may return null.
 */
package ai.systema.configuration

import ai.systema.connection.RequestOptions
import ai.systema.enums.EndpointType

interface DynamicConfigurationManager {

    suspend fun initialize(requestOptions: RequestOptions? = null)

    suspend fun refreshDynamicConfig(requestOptions: RequestOptions? = null)


    suspend fun prepDynamicRoute(endpointType: EndpointType, actionType: String): String?

    suspend fun prepDynamicPayload(actionType: String): String?
}
