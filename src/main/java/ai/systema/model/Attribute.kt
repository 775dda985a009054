package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.helper.toAttribute
import ai.systema.model.internal.Basic
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The companion doubles as the serializer, so an Attribute is written as a bare string, not as an
 * object with a basic field.
 */
@Serializable(with = Attribute.Companion::class)
data class Attribute(override val basic: String): Basic<String> {
  init {
    // isBlank rejects both "" and whitespace-only text such as "  ".
    if (basic.isBlank())
      throw EmptyStringException("Attribute")
  }
  override fun toString(): String {
    return this.basic
  }
  companion object : KSerializer<Attribute> {
    private val serializer = String.serializer()
    override val descriptor = serializer.descriptor
    override fun serialize(encoder: Encoder, value: Attribute) {
      serializer.serialize(encoder, value.basic)
    }
    override fun deserialize(decoder: Decoder): Attribute {
      return serializer.deserialize(decoder).toAttribute()
    }
  }
}
