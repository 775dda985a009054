/*
 * Computes an HMAC-SHA256 and returns the 32-byte digest as 64 lowercase hex characters.
 */
package ai.systema.helper.internal

import io.ktor.utils.io.core.toByteArray
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal fun String.sha256(key: String): String {
    val macSHA256 = Mac.getInstance("HmacSHA256")
    // The receiver string supplies the secret key bytes, while the key parameter is the message
    // that gets signed.
    val secretKey = SecretKeySpec(toByteArray(), "HmacSHA256")

    macSHA256.init(secretKey)
    return macSHA256.doFinal(key.toByteArray()).toHex(true)
}
