/*
 * Base class for SDK tests. JUnit makes a new instance for each test, so every test starts its own
 * stub server and initializes the SDK against it inside runBlocking, and the server is stopped
 * after the test. The class also offers ok(), which unwraps a success or fails with the error's
 * text, and callback(), which turns a callback-style call into a returned value.
 */
package ai.systema

import ai.systema.android.SystemaAIClient
import ai.systema.client.SystemaAI
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.SystemaResult
import ai.systema.stubs.SystemaStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Starts the stand-in backend and the SDK pointed at it, as an app would start it. */
abstract class Backend(meta: Map<String, Any> = mapOf()) {
    val server = SystemaStubServer().start()
    val systema: SystemaAI = runBlocking {
        SystemaAIClient.initialize(
            clientID = "shop",
            proxyUrls = EndpointType.values().associateWith { server.url },
            logLevel = SystemaLogLevel.NONE,
            meta = meta,
            context = RuntimeEnvironment.getApplication()
        )
    }

    @After
    fun stopServer() = server.stop()

    fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

    /** The value of a successful result. */
    fun <T> SystemaResult<T>.ok(): T {
        // The assertion message is the error text on failure and empty on success, where it is
        // never shown.
        assertTrue(if (isSuccessful()) "" else error().toString(), isSuccessful())
        return value()
    }

    /** What a callback form hands its callback. */
    fun <T> callback(call: ((T) -> Unit) -> Unit): T {
        // get waits at most 20 seconds, so a callback that never fires fails the test with a
        // timeout instead of hanging it.
        val future = CompletableFuture<T>()
        call { future.complete(it) }
        return future.get(20, TimeUnit.SECONDS)
    }
}
