package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.helper.toAttribute
import ai.systema.model.internal.Raw
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The companion doubles as the serializer, so an Attribute is written as a bare string, not as an
 * object with a raw field.
 */
@Serializable(with = Attribute.Companion::class)
data class Attribute(override val raw: String): Raw<String> {
  init {
    // isBlank rejects both "" and whitespace-only text such as "  ".
    if (raw.isBlank())
      throw EmptyStringException("Attribute")
  }
  override fun toString(): String {
    return this.raw
  }
  companion object : KSerializer<Attribute> {
    private val serializer = String.serializer()
    override val descriptor = serializer.descriptor
    override fun serialize(encoder: Encoder, value: Attribute) {
      return serializer.serialize(encoder, value.raw)
    }
    override fun deserialize(decoder: Decoder): Attribute {
      val itemType = serializer.deserialize(decoder)
      return itemType.toAttribute()
    }
  }
}
