/*
 * Wraps a client ID string that must be non-blank and at most SystemaConstants.MaxKeyLen long.
 */
package ai.systema.model

import ai.systema.constants.SystemaConstants
import ai.systema.model.internal.Basic

data class SystemaClientID(override val basic: String) : Basic<String> {

    init {
        // Blank includes whitespace-only input, so "  " throws here.
        if (basic.isBlank()) {
            throw IllegalArgumentException("Systema ClientID cannot be empty")
        }
        if (basic.length > SystemaConstants.MaxKeyLen) {
            throw IllegalArgumentException("Systema ClientID is too long")
        }
    }

    override fun toString(): String {
        return basic
    }
}
