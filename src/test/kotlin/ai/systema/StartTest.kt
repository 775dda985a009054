/*
 * Checks client startup on a Robolectric application. The suspending initialize must store the
 * fingerprint and session id in a JSON file under filesDir, and a second start must reuse them.
 * The callback form must deliver either the client or the empty-id failure as a Result.
 */
package ai.systema

import ai.systema.android.SystemaAIClient
import ai.systema.client.SystemaAI
import android.os.Build
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads the persisted key-value map from filesDir/systema.json by taking the object under
     * "values" and turning each JSON primitive into its string content. It throws if the file or
     * that key is absent.
     */
    private fun stored(): Map<String, String> =
        Json.parseToJsonElement(File(context.filesDir, "systema.json").readText())
            .jsonObject.getValue("values").jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test
    fun initializeKeepsFingerprintAndSessionInFilesDir() = runBlocking {
        val systema = SystemaAIClient.initialize(clientID = "shop", context = context)
        val user = systema.getUserSnapshot()
        assertEquals(user.fingerprint, stored()["fingerprint"])
        assertEquals(user.sessionId, stored()["sessionId"])
        val device = listOf(System.getProperty("os.version"), Build.MODEL, Build.ID, Build.VERSION.RELEASE)
        // The user agent must begin with the SDK tag, then os.version, model, build id and
        // release, each passed through encodeURLParameter and joined by "; ", then a trailing "; )
        // ".
        assertTrue(user.userAgent.startsWith("SystemaSDK/0.1.0.Mobile (${device.joinToString("; ") { it.encodeURLParameter() }}; ) "))

        // A second initialize on the same context finds the same file, so the fingerprint and
        // session must not change.
        val again = SystemaAIClient.initialize(clientID = "shop", context = context)
        assertEquals(user.fingerprint, again.getUserSnapshot().fingerprint)
        assertEquals(user.sessionId, again.getUserSnapshot().sessionId)
    }

    @Test
    fun callbackFormDeliversClientOrFailure() {
        val ok = CompletableFuture<Result<SystemaAI>>()
        // The future captures the Result whenever the callback fires. get blocks for up to 20
        // seconds and throws a TimeoutException if the callback never fires.
        SystemaAIClient.initialize(clientID = "shop", context = context) { ok.complete(it) }
        assertEquals("shop", ok.get(20, TimeUnit.SECONDS).getOrThrow().clientID.basic)

        val failed = CompletableFuture<Result<SystemaAI>>()
        // The test expects an empty client id to come back through the callback as an
        // IllegalArgumentException with this exact message.
        SystemaAIClient.initialize(clientID = "", context = context) { failed.complete(it) }
        val error = failed.get(20, TimeUnit.SECONDS).exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals("Systema ClientID cannot be empty", error!!.message)
    }
}
