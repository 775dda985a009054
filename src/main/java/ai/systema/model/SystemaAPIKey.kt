/*
 * Wraps an API key string and rejects any key longer than SystemaConstants.MaxKeyLen when it is
 * constructed. The companion object serves as its serializer, encoding the key as a plain string.
 */
package ai.systema.model

import ai.systema.constants.SystemaConstants
import ai.systema.helper.toAPIKey
import ai.systema.model.internal.Basic
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(SystemaAPIKey.Companion::class)
data class SystemaAPIKey(
    override val basic: String,
) : Basic<String> {
    init {
        if (basic.length > SystemaConstants.MaxKeyLen) {
            throw IllegalArgumentException("APIKey is too long")
        }
    }

    @Serializer(forClass = SystemaAPIKey::class)
    companion object : KSerializer<SystemaAPIKey> {
        private val serializer = String.serializer()
        /**
         * Writes only the raw basic string, so the encoded form has no surrounding object.
         */
        override fun serialize(encoder: Encoder, value: SystemaAPIKey) {
            serializer.serialize(encoder, value.basic)
        }

        /**
         * Reads a plain string and turns it into a key through toAPIKey.
         */
        override fun deserialize(decoder: Decoder): SystemaAPIKey {
            return serializer.deserialize(decoder).toAPIKey()
        }

        override val descriptor: SerialDescriptor
            get() = TODO("Not yet implemented")
    }

    /**
     * Returns the raw key, so string interpolation or logging shows the whole key text.
     */
    override fun toString(): String {
        return basic
    }
}
