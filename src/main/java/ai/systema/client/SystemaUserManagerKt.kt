@file:JvmName("SystemaUserManagerKt")

package ai.systema.client

import ai.systema.client.internal.SystemaUserManagerImpl
import ai.systema.connection.internal.Connector

/**
 * Unlike the other factories, this one needs only the connector and no endpoint.
 */
fun SystemaUserManager(connector: Connector) : SystemaUserManager =
    SystemaUserManagerImpl(connector)
