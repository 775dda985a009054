package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.model.internal.Raw

data class ClientID(override val raw: String): Raw<String> {
  init {
    if (raw.isBlank())
      throw EmptyStringException("ClientID")
    // Length is counted in UTF-16 chars, so 256 passes and 257 throws.
    if (raw.length > 256)
      throw IllegalArgumentException("ClientID is too long")
  }
  override fun toString(): String {
    return this.raw
  }
}
