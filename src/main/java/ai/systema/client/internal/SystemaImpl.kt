/*
 * Assembles the concrete client behind SystemaAI: configuration and credentials come straight from
 * the connector, each feature interface is satisfied by delegation, and initialize is the only
 * behavior written here.
 */
package ai.systema.client.internal

import ai.systema.client.Recommender
import ai.systema.client.SmartSearch
import ai.systema.client.SmartSuggest
import ai.systema.client.SystemaAI
import ai.systema.client.SystemaUserManager
import ai.systema.client.Tracker
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.connection.internal.Connector

/**
 * Every interface delegates to an object built once here, all sharing one connector, so their
 * state stays common.
 */
internal open class SystemaImpl(internal val connector: Connector,
                           override val meta: Map<String, Any>) :
    SystemaAI,
    Configuration by connector,
    Credentials by connector.credentials,
    Tracker by Tracker(connector),
    Recommender by Recommender(connector),
    SmartSearch by SmartSearch(connector),
    SmartSuggest by SmartSuggest(connector),
    SystemaUserManager by SystemaUserManager(connector)
{

    /**
     * Call this before any feature call, because connector.initialize assigns the lateinit client
     * user that every request builder reads, so requests made earlier throw.
     */
    override suspend fun initialize() {
        connector.initialize()
    }
}
