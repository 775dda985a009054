@file:JvmName("SmartSuggestKt")

package ai.systema.client

import ai.systema.client.internal.SmartSuggestImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest

/**
 * Factory hides the implementation; the endpoint shares the same connector.
 */
fun SmartSuggest(connector: Connector) : SmartSuggest = SmartSuggestImpl(connector, EndpointSmartSuggest(connector))
