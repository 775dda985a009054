package ai.systema.helper

import ai.systema.model.APIKey
import ai.systema.model.Attribute
import ai.systema.model.ClientID

/**
 * Converts String into Attribute.
 */
fun String.toAttribute(): Attribute = Attribute(this)


/**
 * Converts String into ClientID.
 */
fun String.toClientID(): ClientID = ClientID(this)


/**
 * Converts String into APIKey.
 */
fun String.toAPIKey(): APIKey = APIKey(this)
