@file:JvmName("RecommenderKt")

package ai.systema.client

import ai.systema.client.internal.RecommenderImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation

/**
 * Factory hides the implementation; the endpoint shares the same connector.
 */
fun Recommender(connector: Connector) : Recommender
    = RecommenderImpl(connector, EndpointRecommendation(connector))
