package ai.systema.model

import ai.systema.helper.internal.JsonNoDefaults
import io.ktor.http.encodeURLParameter
import io.ktor.util.encodeBase64

public fun SystemaDevice.toUserAgent(maxLen: Int = 1500): String {
    val dataToEncode = JsonNoDefaults
        .encodeToString(SystemaDevice.serializer(), this)

    val userAgent = buildString {
        append("SystemaSDK/0.1.0.Mobile (")

        val separator = "; "
        // Values are URL-encoded so a ';', space or parenthesis inside one cannot break the
        // separator list; null fields are skipped entirely.
        osVersion?.let { append(it.encodeURLParameter(), separator) }
        model?.let { append(it.encodeURLParameter(), separator) }
        deviceId?.let { append(it.encodeURLParameter(), separator) }
        release?.let { append(it.encodeURLParameter(), separator) }
        append(") ")

        append("(SystemaDevice=", dataToEncode.encodeBase64(), ")")
    }

    // Throws IllegalArgumentException rather than truncating the Base64 payload.
    require(userAgent.length <= maxLen) {
        "DeviceInfo is too long to be used as UserAgent"
    }
    return userAgent
}
