/*
 * Creates a `SystemaAI` client backed by Android file storage and Android device info, then starts
 * it. The callback overload runs the suspend overload on an IO coroutine and hands its outcome
 * back as a `Result`. The suspend overload builds the client, waits for `initialize()` to finish,
 * and only then installs Napier's `DebugAntilog`, unless `logLevel` is `NONE`.
 */
package ai.systema.android

import ai.systema.client.SystemaAI
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.helper.logging.SystemaLogLevel
import android.content.Context
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SystemaAIClient {

    fun initialize(
        clientID: String,
        apiKey: String = "NOT_REQUIRED",
        environment: EnvironmentType = EnvironmentType.DEV,
        logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
        proxyUrls: Map<EndpointType, String> = mapOf(),
        meta: Map<String, Any> = mapOf(),
        context: Context,
        result: (Result<SystemaAI>) -> Unit,
    ) {
        // A new scope is made for each call and not kept, so the caller cannot cancel the work,
        // and `result` runs on an IO dispatcher thread rather than the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            // `runCatching` turns any exception from building or initializing the client into a
            // failed `Result`, so nothing is thrown from the coroutine.
            val systema = runCatching {
                // No `result` argument is passed, so this call resolves to the suspend overload
                // below.
                initialize(
                    clientID = clientID,
                    apiKey = apiKey,
                    environment = environment,
                    logLevel = logLevel,
                    proxyUrls = proxyUrls,
                    meta = meta,
                    context = context
                )
            }

            // A failed initialization reaches result as a failure.
            result(systema)
        }
    }

    suspend fun initialize(
        clientID: String,
        apiKey: String = "NOT_REQUIRED",
        environment: EnvironmentType = EnvironmentType.DEV,
        logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
        proxyUrls: Map<EndpointType, String> = mapOf(),
        meta: Map<String, Any> = mapOf(),
        context: Context
    ): SystemaAI {

        // `SystemaAndroidStorage` reads its settings file in its constructor, so that disk read
        // happens here on the calling thread.
        val systema = SystemaAI(
            clientID = clientID,
            apiKey = apiKey,
            environment = environment,
            logLevel = logLevel,
            proxyUrls = proxyUrls,
            meta = meta,
            kvStore = SystemaAndroidStorage(context),
            deviceManager = AndroidDeviceManager(context)
        )

        // Suspends until client setup completes; any exception propagates to the caller without
        // logging being installed.
        systema.initialize()

        // Logging is attached only after a successful `initialize()`, so only later log output
        // goes through `DebugAntilog`.
        if (logLevel != SystemaLogLevel.NONE) {
            Napier.base(DebugAntilog())
        }

        return systema
    }
}
