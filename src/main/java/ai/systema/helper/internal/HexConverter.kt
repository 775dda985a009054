/*
 * Encodes bytes as hexadecimal text, two digits per byte, uppercase unless asked otherwise.
 */
package ai.systema.helper.internal

import java.util.Locale

private const val hexCode = "0123456789ABCDEF"

/**
 * Converts ByteArray into String that has hexadecimal digits.
 */
fun ByteArray.toHex(lowerCase: Boolean = false): String {
    val hex = StringBuilder(this.size * 2)
    this.forEach {
        // The shift is on the sign-extended int, so the 0xF mask is needed; byte -1 gives index
        // 15, 'F'.
        hex.append(hexCode[(it.toInt() shr 4) and 0xF])
        hex.append(hexCode[it.toInt() and 0xF])
    }
    // Locale.ROOT keeps A-F lowercasing the same under any default locale.
    return if (lowerCase) hex.toString().lowercase(Locale.ROOT) else hex.toString()
}
