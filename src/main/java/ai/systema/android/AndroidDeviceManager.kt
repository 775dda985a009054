/*
 * Builds this app's device description from Android's `Build` constants and the `os.version`
 * system property, and derives a user-agent string from it. Both values are created on first
 * request and then reused for the life of this object. `getUserAgent` goes through
 * `getDeviceInfo`, so both share one cached `SystemaDevice`.
 */
package ai.systema.android

import ai.systema.helper.SystemaDeviceManager
import ai.systema.model.SystemaDevice
import ai.systema.model.toUserAgent
import android.content.Context
import android.os.Build

class AndroidDeviceManager(
    private val context: Context
) : SystemaDeviceManager {

    private var device: SystemaDevice? = null
    private var userAgentName: String? = null

    override fun getDeviceInfo(): SystemaDevice {

        // Reads the values only once; later calls return the same `SystemaDevice` instance.
        if (device == null) {
            this.device = SystemaDevice(
                name = System.getProperty("os.version"), // OS version
                model = Build.MODEL,                     // Device Model
                id = Build.ID,                           // Device ID
                device = Build.DEVICE,                   // Device nickname
                fingerprint = Build.FINGERPRINT,         // Unique device fingerprint

                platform = Build.VERSION.RELEASE,        // Platform
                platformName = Build.PRODUCT,            // Platform Name
                platformBrand = Build.BRAND,             // Platform Brand
                platformBuild = Build.DISPLAY,           // Platform Build
                platformManufacturer = Build.MANUFACTURER // Platform Manufacturer
            )
        }

        // The branch above assigns `device` whenever it was null, so it is set by this point.
        return device!!
    }

    override fun getUserAgent(): String {
        if (userAgentName == null) {
            // Calling `getDeviceInfo` here creates the device first if needed, so the user agent
            // always describes the cached device.
            this.userAgentName = getDeviceInfo().toUserAgent()
        }
        return userAgentName!!
    }

}
