/*
 * Covers the client's user identity: the snapshot, the user id hash and its validation, session
 * renewal after idle time, and the Android key-value storage behind them. start builds a client by
 * hand on an in-memory store that the test fills first. This lets the stored fingerprint, session
 * and activity timestamps be set to chosen ages before initialize runs. idleFor produces
 * timestamps a given number of minutes in the past.
 */
package ai.systema

import ai.systema.android.AndroidDeviceManager
import ai.systema.android.SystemaAndroidStorage
import ai.systema.client.SystemaAI
import ai.systema.configuration.internal.SystemaInMemStorage
import ai.systema.enums.EndpointType
import ai.systema.model.request.RecommendationRequest
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.time.Duration.Companion.minutes

@RunWith(RobolectricTestRunner::class)
class UserIdentityTest : Backend() {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared between start and the assertions, so a test can rewrite sessionLastActivityAt between
     * calls and read back what the client stored.
     */
    private val store = SystemaInMemStorage()

    /** The start without Android storage, on a store the test has filled. */
    private fun start(vararg stored: Pair<String, String>): SystemaAI = runBlocking {
        // The values are written before initialize so that the client starts from them.
        stored.forEach { (key, value) -> store.write(key, value) }
        SystemaAI(
            clientID = "shop", proxyUrls = EndpointType.values().associateWith { server.url },
            kvStore = store, deviceManager = AndroidDeviceManager(context)
        ).apply { initialize() }
    }

    /**
     * For example, idleFor(29) is the current instant minus 29 minutes, rendered as the ISO-8601
     * text that Instant.parse reads back.
     */
    private fun idleFor(minutes: Int) = (Clock.System.now() - minutes.minutes).toString()

    @Test
    fun snapshotAndUserIdHash() = runBlocking {
        val user = systema.getUserSnapshot()
        assertTrue(user.fingerprint.isNotBlank() && user.sessionId.isNotBlank())
        assertEquals(AndroidDeviceManager(context).getUserAgent(), user.userAgent)
        // Before any set call, the hash is the empty string.
        assertEquals("", user.userIdHash)

        systema.setUserIdHash("5f4dcc3b")
        assertEquals("5f4dcc3b", systema.getUserSnapshot().userIdHash)
        systema.trackPageViewed(url = "https://shop.test/").ok()
        assertEquals("5f4dcc3b", server.events.last().text("UserName"))
        // After the hash is cleared, a recommendation request must carry an empty uid under
        // user_id.
        systema.clearUserIdHash()
        systema.getRelated(RecommendationRequest(id = "sh-001")).ok()
        val sent = Json.parseToJsonElement(server.requests.last().body).jsonObject
        assertEquals("", sent.getValue("user_id").jsonObject.text("uid"))

        // A blank hash is refused by throwing, and runCatching captures the exception so its
        // message can be compared.
        val blank = runCatching { systema.setUserIdHash(" ") }.exceptionOrNull()
        assertEquals("UserID hash cannot be null or empty", blank?.message)
        // Any value containing '@' is refused as looking unhashed.
        val email = runCatching { systema.setUserIdHash("me@shop.test") }.exceptionOrNull()
        assertEquals("UserID hash should not contain characters such as '@'. Did you forget to hash?", email?.message)
    }

    @Test
    fun sessionIsKeptWithinTheIdleLimitAndRenewedPastIt() = runBlocking {
        // The session was created 90 minutes ago but was last active 29 minutes ago. Because it
        // must be kept, renewal depends on idle time rather than on age.
        val created = idleFor(90)
        val kept = start("fingerprint" to "fp-1", "sessionId" to "s-1", "sessionCreatedAt" to created,
            "sessionLastActivityAt" to idleFor(29))
        assertEquals("fp-1", kept.getUserSnapshot().fingerprint)
        assertEquals("s-1", kept.getUserSnapshot().sessionId)
        assertEquals(Instant.parse(created), kept.getUserSnapshot().sessionCreatedAt)

        kept.trackPageViewed(url = "https://shop.test/").ok()
        kept.trackPageViewed(url = "https://shop.test/").ok()
        // Moving the last activity back to 31 minutes passes the idle limit. The next event must
        // therefore carry a new session id, restart Sequence at 0 and keep the fingerprint.
        store.write("sessionLastActivityAt", idleFor(31))
        kept.trackPageViewed(url = "https://shop.test/").ok()
        // Destructuring takes the first and third of the three recorded events.
        val (first, _, renewed) = server.events
        assertEquals("s-1", first.text("SessionId"))
        assertNotEquals("s-1", renewed.text("SessionId"))
        assertEquals(0, renewed.getValue("Sequence").jsonPrimitive.int)
        assertEquals("fp-1", renewed.text("Fingerprint"))
    }

    @Test
    fun aNewFingerprintStartsANewSession() = runBlocking {
        // No fingerprint is stored, so a new one is made and written to the store. The stored
        // session s-1 is dropped even though it was active a minute ago.
        val fresh = start("sessionId" to "s-1", "sessionLastActivityAt" to idleFor(1))
        assertNotEquals("s-1", fresh.getUserSnapshot().sessionId)
        assertEquals(fresh.getUserSnapshot().fingerprint, store.read("fingerprint"))
    }

    @Test
    fun androidStorageWritesLazilyButWritesAndDeletesAtOnce() = runBlocking {
        val file = File(context.filesDir, "systema.json")
        val storage = SystemaAndroidStorage(context)
        // The first lazy write reaches the file at once, but a second lazy write straight after
        // does not. The later write of c persists b along with it, as the reload shows "2".
        storage.lazyWrite("a", "1")
        assertTrue(file.readText().contains("\"a\""))
        storage.lazyWrite("b", "2")
        assertFalse(file.readText().contains("\"b\""))
        storage.write("c", "3")
        // delete is persisted at once, so the reloaded storage reads a as null.
        storage.delete("a")
        val reloaded = SystemaAndroidStorage(context)
        assertEquals(listOf(null, "2", "3"), listOf("a", "b", "c").map { reloaded.read(it) })

        // Each write and each start on an existing file closes the file it opened.
        fun openFiles() = File("/proc/self/fd").list()!!.size
        val open = openFiles()
        repeat(50) { storage.write("c", "$it"); SystemaAndroidStorage(context) }
        // Across fifty writes and fifty constructions the count may grow by fewer than ten, so
        // descriptors cannot pile up with each operation.
        assertTrue(openFiles() < open + 10)
    }
}
