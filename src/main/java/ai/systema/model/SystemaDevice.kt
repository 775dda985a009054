/*
 * Turns a SystemaDevice into a user-agent string: a readable part listing some URL-encoded fields,
 * followed by the whole device serialized to JSON and base64-encoded.
 */
package ai.systema.model

import ai.systema.constants.SystemaConstants
import ai.systema.helper.internal.JsonNoDefaults
import io.ktor.http.encodeURLParameter
import io.ktor.util.encodeBase64
import kotlinx.serialization.Serializable

/**
 * What the SDK reports of the device it runs on; see `AndroidDeviceManager`.
 */
@Serializable
data class SystemaDevice(
    val name: String? = null,
    val model: String? = null,
    val id: String? = null,
    val device: String? = null,
    val fingerprint: String? = null,
    val platform: String? = null,
    val platformName: String? = null,
    val platformBrand: String? = null,
    val platformBuild: String? = null,
    val platformManufacturer: String? = null
)

public fun SystemaDevice.toUserAgent(maxLen: Int = 1500): String {
    val dataToEncode = JsonNoDefaults
        .encodeToString(SystemaDevice.serializer(), this)

    val userAgent = buildString {
        append("SystemaSDK/${SystemaConstants.Version} (")

        val separator = "; "
        // Null fields are skipped; each present one is followed by "; ", so the last leaves a
        // trailing separator before ")", and with all four null the parentheses are empty.
        name?.let { append(it.encodeURLParameter(), separator) }
        model?.let { append(it.encodeURLParameter(), separator) }
        id?.let { append(it.encodeURLParameter(), separator) }
        platform?.let { append(it.encodeURLParameter(), separator) }
        append(") ")

        append("(SystemaDevice=", dataToEncode.encodeBase64(), ")")
    }

    /**
     * Throws IllegalArgumentException when the result exceeds maxLen, 1500 characters by default.
     */
    require(userAgent.length <= maxLen) {
        "DeviceInfo is too long to be used as UserAgent"
    }
    return userAgent
}
