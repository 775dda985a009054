/*
 * Builds the SDK's Ktor HttpClient through Ktor's features API. The client gets JsonFeature with
 * KotlinxSerializer over jsonNonStrict, logging at the mapped level, the device manager's user
 * agent and an HttpTimeout with no limits set. prepareHttpClient uses the configured engine when
 * there is one and Ktor's default engine otherwise.
 */
package ai.systema.configuration.internal.extension

import ai.systema.configuration.Configuration
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.internal.jsonNonStrict
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.helper.logging.toKtorLogLevel
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.UserAgent
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.SIMPLE

/**
 * Both branches apply the same configure block; only the engine differs.
 */
internal fun Configuration.prepareHttpClient(logLevel: SystemaLogLevel, deviceManager: SystemaDeviceManager) =
    (engine?.let { HttpClient(it) { this.configure(logLevel, deviceManager) } }
        ?: HttpClient { this.configure(logLevel, deviceManager) }
        )

internal fun HttpClientConfig<*>.configure(logLevel: SystemaLogLevel, deviceManager: SystemaDeviceManager) {
    // JsonFeature both serializes request bodies and parses response bodies through jsonNonStrict.
    install(JsonFeature) {
        serializer = KotlinxSerializer(jsonNonStrict)
    }

    install(Logging) {
        level = logLevel.toKtorLogLevel()
        // Logger.SIMPLE prints to standard out.
        logger = Logger.SIMPLE
    }

    install(UserAgent) {
        // Sends the device manager's user agent on every request from this client.
        agent = deviceManager.userAgent
    }

    // Installed with no limits set, so a request gets a timeout only if it configures one itself.
    install(HttpTimeout)
}
