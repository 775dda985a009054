package ai.systema.helper.internal

import java.util.Locale

private const val hexCode = "0123456789ABCDEF"

/**
 * Converts ByteArray into String that has hexadecimal digits.
 */
fun ByteArray.toHex(lowerCase: Boolean = false): String {
    val r = StringBuilder(this.size * 2)
    this.forEach {
        // High nibble first, so byte 0x1F gives "1F"; masking discards sign extension.
        r.append(hexCode[(it.toInt() shr 4) and 0xF])
        r.append(hexCode[it.toInt() and 0xF])
    }
    return if (lowerCase) r.toString().lowercase(Locale.ROOT) else r.toString()
}
