@file:JvmName("TrackerKt")

package ai.systema.client

import ai.systema.client.internal.TrackerImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker

/**
 * Factory hides the implementation; the endpoint shares the same connector.
 */
fun Tracker(connector: Connector) : Tracker = TrackerImpl(connector, EndpointTracker(connector))
