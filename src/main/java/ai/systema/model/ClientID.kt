/*
 * Wraps a client ID string, rejecting blank or over-long text at construction, and prints as the
 * bare string.
 */
package ai.systema.model

import ai.systema.constants.SystemaConstants
import ai.systema.exception.EmptyStringException
import ai.systema.model.internal.Basic

data class ClientID(override val basic: String): Basic<String> {
  init {
    // Runs before the length check, so blank input gets EmptyStringException instead.
    if (basic.isBlank())
      throw EmptyStringException("ClientID")
    // Length is counted in UTF-16 chars, so 256 passes and 257 throws.
    if (basic.length > SystemaConstants.MaxKeyLen)
      throw IllegalArgumentException("ClientID is too long")
  }
  override fun toString(): String {
    return this.basic
  }
}
