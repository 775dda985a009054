package ai.systema.helper

import ai.systema.model.SystemaDevice

/**
 * An interface for managing device-specific information and operations
 */
interface SystemaDeviceManager {
    /**
     * Retrieves information about the device.
     *
     * @return A [SystemaDevice] object containing details about the device.
     */
    fun getDeviceInfo(): SystemaDevice

    /**
     * Retrieves the user agent string
     *
     * This method provides the user agent string of the device.
     *
     * @return The user agent string as a String.
     */
    fun getUserAgent(): String
}
