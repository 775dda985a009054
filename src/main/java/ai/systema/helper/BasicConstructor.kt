/*
 * Extension helpers wrapping a raw string as a client ID or API key.
 */
package ai.systema.helper

import ai.systema.model.SystemaAPIKey
import ai.systema.model.SystemaClientID

fun String.toClientID(): SystemaClientID {
    return SystemaClientID(this)
}

fun String.toAPIKey(): SystemaAPIKey {
    return SystemaAPIKey(this)
}
