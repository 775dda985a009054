package ai.systema.client

import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials

/**
 * One client object that combines configuration, credentials and every feature interface.
 */
interface SystemaAI
    : Configuration, Credentials,
    Tracker,
    Recommender,
    SmartSearch,
    SmartSuggest,
    SystemaUserManager
{
    val meta: Map<String, Any>
    suspend fun initialize()
}
