/*
 * Builds the Ktor HttpClient that the SDK sends its requests with. prepareHttpClient chooses
 * between the configured engine and Ktor's default, and both paths run configure. configure
 * installs JSON content negotiation with JsonNonStrict, logging at the level mapped from
 * SystemaLogLevel, the device's User-Agent and the timeout plugin. Because it also sets
 * expectSuccess, a 4xx reply raises ClientRequestException, which the tests receive wrapped in
 * SystemaApiException.
 */
package ai.systema.configuration.internal.extension

import ai.systema.configuration.Configuration
import ai.systema.helper.SystemaDeviceManager
import ai.systema.helper.internal.JsonNonStrict
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.helper.logging.toKtorLogLevel
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.serialization.kotlinx.json.json

/**
 * Provides a configured `HttpClient`.
 *
 * If the `Configuration` has a custom `engine`, it uses it.
 * Otherwise, a default client is created. The client is configured with
 * `ContentNegotiation`, `Logging`, `UserAgent`, and `HttpTimeout` plugins.
 *
 * @param logLevel The [SystemaLogLevel] to configure the logging plugin.
 * @param deviceManager The [SystemaDeviceManager] used to set the user agent.
 * @return A configured [HttpClient].
 */
internal fun Configuration.prepareHttpClient(
    logLevel: SystemaLogLevel,
    deviceManager: SystemaDeviceManager
): HttpClient {
    // A configured engine is used as given; otherwise Ktor picks its default engine. Both paths
    // get the same plugin setup, so they behave alike apart from transport.
    return engine?.let {
        // The lambda is the client's configuration block and runs once, while the client is being
        // built.
        HttpClient(it) { configure(logLevel, deviceManager) }
    } ?: HttpClient {
        // Without an engine argument, Ktor selects an engine from those on the classpath, so the
        // transport depends on the build's dependencies.
        configure(logLevel, deviceManager)
    }
}

/**
 * Extension function for `HttpClientConfig` to apply common settings.
 *
 * Configures the client with:
 * - JSON content negotiation and serialization.
 * - Request/response logging with the specified [SystemaLogLevel].
 * - A custom User-Agent header from the [SystemaDeviceManager].
 * - Default timeout settings.
 *
 * @param logLevel The [SystemaLogLevel] for the logging plugin.
 * @param deviceManager The [SystemaDeviceManager] to get the user agent from.
 */
internal fun HttpClientConfig<*>.configure(
    logLevel: SystemaLogLevel,
    deviceManager: SystemaDeviceManager
) {
    // Request bodies and decoded responses both go through jsonNonStrict, so its settings apply in
    // both directions.
    install(ContentNegotiation) { json(JsonNonStrict) }
    // An error status throws a ResponseException, so it reaches the caller as a failure.
    expectSuccess = true
    // Installed for every client whatever the level; the level alone decides how much is logged.
    install(Logging) {
        // The level is fixed when the client is built, so this client's HTTP logging keeps it for
        // its whole life.
        this.level = toKtorLogLevel(logLevel)
        // Logger.SIMPLE writes with println, so log output goes to standard out, not to a platform
        // logger.
        logger = Logger.SIMPLE
    }
    // The agent string is read once, when the client is built; later changes on the device manager
    // do not reach this client.
    install(UserAgent) { agent = deviceManager.getUserAgent() }
    // Installed with no limits set, so no timeout is imposed here; having the plugin present lets
    // single requests set their own timeouts.
    install(HttpTimeout)
}
