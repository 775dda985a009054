@file:JvmName("SmartSearchKt")

package ai.systema.client

import ai.systema.client.internal.SmartSearchImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch

/**
 * Factory hides the implementation; the endpoint shares the same connector.
 */
fun SmartSearch(connector: Connector) : SmartSearch = SmartSearchImpl(
    connector,
    EndpointSmartSearch(connector)
)
