/*
 * Exercises the SDK's recommendation, search and suggest calls against the stub server, checking
 * both the route each call hits and what its results contain. Further tests cover several cases:
 * the body and headers the SDK adds, and argument checks that fail before any request is sent.
 * They also check that HTTP and connection failures come back as SystemaApiException and that
 * cancellation stays a CancellationException. The remaining tests check that callback forms match
 * the suspend forms and that RequestOptions reach the request.
 */
package ai.systema

import ai.systema.android.SystemaAIClient
import ai.systema.connection.RequestOptions
import ai.systema.enums.EndpointType
import ai.systema.exception.SystemaApiException
import ai.systema.model.SystemaResult
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.QueryItem
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.RequestUser
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.RecommendationResponse
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Each test gets its own Backend, so server.requests starts out empty.
 */
@RunWith(RobolectricTestRunner::class)
class RecommendTest : Backend() {
    /**
     * ids keeps the result order, so first() below is the top-ranked id.
     */
    private fun RecommendationResponse.ids() = results.map { it.id }
    /**
     * Reads only the latest request, so it must be called straight after the call under test.
     */
    private fun lastPath() = server.requests.last().uri.path

    @Test
    fun productRoutesChooseByTheGivenProduct() = runBlocking {
        // The related list must leave out the given product and carry a recId on every result,
        // plus a resultId for the whole response.
        val related = systema.getRelated(RecommendationRequest(id = "sh-001")).ok()
        assertEquals("/v1/product/related", lastPath())
        assertTrue(related.ids().isNotEmpty() && "sh-001" !in related.ids())
        assertTrue(related.results.all { it.recId.isNotBlank() } && related.resultId.isNotBlank())

        val similar = systema.getSimilar(RecommendationRequest(id = "sh-001")).ok()
        assertEquals("/v1/product/similar", lastPath())
        // Similar results stay within the sh- prefix of the given id, while the complementary
        // results below must all lie outside it.
        assertTrue(similar.ids().isNotEmpty() && similar.ids().all { it.startsWith("sh-") })

        val complementary = systema.getComplementary(RecommendationRequest(id = "sh-001")).ok()
        assertEquals("/v1/product/complementary", lastPath())
        assertTrue(complementary.ids().isNotEmpty() && complementary.ids().none { it.startsWith("sh-") })
    }

    @Test
    fun categoryAndMainRoutesFollowWhatWasTracked() = runBlocking {
        // The page view of wt-003 is what puts it at the top of both the trending and popular
        // lists, so it must be tracked before those calls.
        systema.trackPageViewed(productId = "wt-003", url = "https://shop.test/p/wt-003").ok()
        assertEquals("wt-003", systema.getTrending().ok().ids().first())
        assertEquals("/v1/main/trending", lastPath())
        assertEquals("wt-003", systema.getPopular().ok().ids().first())
        assertEquals("/v1/main/popular", lastPath())

        val trending = systema.getCategoryTrending(RecommendationRequest(category = listOf("Bags"))).ok()
        assertEquals("/v1/category/trending", lastPath())
        assertTrue(trending.ids().isNotEmpty() && trending.ids().all { it.startsWith("bg-") })
        // size caps the number of results: 2 are asked for and exactly 2 must come back.
        val popular = systema.getCategoryPopular(RecommendationRequest(category = listOf("Bags"), size = 2)).ok()
        assertEquals("/v1/category/popular", lastPath())
        assertEquals(2, popular.results.size)
    }

    @Test
    fun cartRoutesChooseFromTheCart() = runBlocking {
        val related = systema.getCartRelated(CartRecommendationRequest(id = listOf("sh-001", "bg-002"))).ok()
        assertEquals("/v1/cart/related", lastPath())
        assertTrue(related.ids().isNotEmpty() && related.ids().none { it in listOf("sh-001", "bg-002") })
        val complementary = systema.getCartComplementary(CartRecommendationRequest(id = listOf("sh-001"))).ok()
        assertEquals("/v1/cart/complementary", lastPath())
        assertTrue(complementary.ids().isNotEmpty() && complementary.ids().none { it.startsWith("sh-") })
    }

    @Test
    fun requestsCarryTheSdkSettingsAndHeaders() = runBlocking {
        // Set before the request, so that the body's user_id carries this hash next to the
        // fingerprint and session id.
        systema.setUserIdHash("5f4dcc3b")
        systema.getRelated(RecommendationRequest(id = "sh-001")).ok()
        val user = systema.getUserSnapshot()
        val request = server.requests.last()
        val body = Json.parseToJsonElement(request.body).jsonObject
        // The environment is a JSON string, so toString keeps its quotes.
        assertEquals("\"dev\"", body["environment"].toString())
        assertEquals(RequestUser(user.fingerprint, user.sessionId, "5f4dcc3b"),
            Json.decodeFromJsonElement(RequestUser.serializer(), body.getValue("user_id")))
        assertEquals("shop", request.headers.getFirst("X-Systema-Client-Id"))
        // initialize was given no API key, yet X-Api-Key is still sent with this value.
        assertEquals("NOT_REQUIRED", request.headers.getFirst("X-Api-Key"))
        assertEquals("dev", request.headers.getFirst("X-Systema-Environment"))
        assertEquals(user.fingerprint, request.headers.getFirst("X-Systema-Fingerprint"))
        // User-Agent comes from the UserAgent plugin installed when the client was built, and it
        // must equal the snapshot's value.
        assertEquals(user.userAgent, request.headers.getFirst("User-Agent"))
    }

    @Test
    fun smartSearchMatchesTheQuery() = runBlocking {
        val found = systema.smartSearch(SmartSearchRequest(query = listOf(QueryItem("watch", "text")))).ok()
        assertEquals("/v1/smart-search", lastPath())
        assertTrue(found.results.isNotEmpty() && found.results.all { it.id.startsWith("wt-") })
        // facets is nullable, so !! fails the test when the search returns none.
        assertTrue(found.facets!!.isNotEmpty())
    }

    @Test
    fun smartSuggestCompletesTheQuery() = runBlocking {
        val suggested = systema.smartSuggest(SmartSuggestRequest(query = "jack")).ok()
        assertEquals("/v1/suggest", lastPath())
        assertEquals("jack", suggested.query)
        assertTrue(suggested.results.products.isNotEmpty() && suggested.results.products.all { it.id.startsWith("jk-") })
    }

    @Test
    fun argumentRulesComeBackAsErrors() = runBlocking {
        // Each request breaks one rule: a blank or missing id, an id where only a category is
        // allowed, or no category. Others send a category on a main route, no query or a blank
        // query. The last two fill in environment or user, which the SDK reserves for itself.
        val refused = listOf(
            systema.getRelated(RecommendationRequest(id = " ")) to "'id' field cannot be blank",
            systema.getCartRelated(CartRecommendationRequest()) to "'id' field cannot be empty",
            systema.getCategoryTrending(RecommendationRequest(category = listOf("Bags"), id = "bg-001")) to "'id' field should be null",
            systema.getCategoryPopular(RecommendationRequest()) to "'category' field cannot be empty",
            systema.getTrending(RecommendationRequest(category = listOf("Bags"))) to "'category' or 'id' field should be null",
            systema.smartSearch(SmartSearchRequest()) to "'query' field cannot be empty",
            systema.smartSuggest(SmartSuggestRequest(query = " ")) to "'query' field cannot be blank",
            systema.getPopular(RecommendationRequest(environment = "prod")) to "'environment' should not be set already in the request. SDK needs to set it.",
            systema.getRelated(RecommendationRequest(id = "sh-001", user = RequestUser(sid = "s"))) to "'user' should not be set already in the request. SDK needs to set it.",
        )
        // error().message must match word for word, so rewording a validation message breaks this
        // test.
        refused.forEach { (result, message) -> assertEquals(message, result.error().message) }
        // No request reached the server, which shows that validation runs before anything is sent.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun aServerErrorComesBackAsAnError() = runBlocking {
        // The options carry a body with only a size and no id. The server refuses it with a client
        // error, which arrives as a ClientRequestException wrapped in SystemaApiException.
        val noId = RequestOptions().apply { body = buildJsonObject { put("size", 3) } }
        val refused = systema.getRelated(RecommendationRequest(id = "sh-001"), noId).error()
        assertTrue(refused is SystemaApiException && refused.cause is ClientRequestException)
        // Once the server is stopped the connection itself fails, and that failure also comes back
        // as a SystemaApiException result instead of being thrown.
        server.stop()
        assertTrue(systema.getRelated(RecommendationRequest(id = "sh-001")).error() is SystemaApiException)
    }

    @Test
    fun aCancelledCallIsNotReportedAsAnApiError() = runBlocking {
        // Port 0 takes a free loopback port. The socket accepts the connection but never replies,
        // so the request hangs until it is cancelled.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val waiting = SystemaAIClient.initialize(clientID = "shop", context = RuntimeEnvironment.getApplication(),
                proxyUrls = EndpointType.values().associateWith { "http://127.0.0.1:${silent.localPort}" })
            var result: SystemaResult<RecommendationResponse>? = null
            // The call runs in its own coroutine so that this coroutine can wait for the
            // connection and then cancel the call.
            val call = launch(Dispatchers.IO) { result = waiting.getRelated(RecommendationRequest(id = "sh-001")) }
            // accept() returns once the SDK has connected, which shows the request is in flight.
            // cancelAndJoin then waits for the call to end, and use closes the accepted socket
            // afterwards.
            withContext(Dispatchers.IO) { silent.accept() }.use { call.cancelAndJoin() }
            // The result holds the CancellationException itself, not one wrapped in
            // SystemaApiException like the HTTP failures above.
            assertTrue(result!!.error() is CancellationException)
        }
    }

    @Test
    fun callbackFormsDeliverTheSameResults() {
        val results = listOf(
            callback { r -> systema.getRelated(RecommendationRequest(id = "sh-001"), result = r) },
            callback { r -> systema.getComplementary(RecommendationRequest(id = "sh-001"), result = r) },
            callback { r -> systema.getSimilar(RecommendationRequest(id = "sh-001"), result = r) },
            callback { r -> systema.getCategoryTrending(RecommendationRequest(category = listOf("Bags")), result = r) },
            callback { r -> systema.getCategoryPopular(RecommendationRequest(category = listOf("Bags")), result = r) },
            callback { r -> systema.getTrending(result = r) },
            callback { r -> systema.getPopular(result = r) },
            callback { r -> systema.getCartRelated(CartRecommendationRequest(id = listOf("sh-001")), result = r) },
            callback { r -> systema.getCartComplementary(CartRecommendationRequest(id = listOf("sh-001")), result = r) },
        )
        assertTrue(results.all { it.ok().results.isNotEmpty() })
        assertTrue(callback { r -> systema.smartSearch(SmartSearchRequest(query = listOf(QueryItem("bag", "text"))), result = r) }.ok().results.isNotEmpty())
        assertEquals("bag", callback { r -> systema.smartSuggest(SmartSuggestRequest(query = "bag"), result = r) }.ok().query)
        // Validation failures also reach the callback without sending anything, which is why the
        // request count below is 11 rather than 12.
        assertEquals("'id' field cannot be blank", callback { r -> systema.getSimilar(RecommendationRequest(id = ""), result = r) }.error().message)
        assertEquals(11, server.requests.size)
    }

    @Test
    fun requestOptionsReachTheRequest() = runBlocking {
        // One options object is reused for all three calls, and each call must carry both its
        // header and its parameter.
        val options = RequestOptions().apply {
            header("X-Shop-Trace", "t-1")
            // parameter sends true as its string form, so the query reads debug=true.
            parameter("debug", true)
        }
        systema.getRelated(RecommendationRequest(id = "sh-001"), options).ok()
        systema.smartSearch(SmartSearchRequest(query = listOf(QueryItem("bag", "text"))), options).ok()
        systema.smartSuggest(SmartSuggestRequest(query = "bag"), options).ok()
        server.requests.forEach {
            assertEquals("t-1", it.headers.getFirst("X-Shop-Trace"))
            // The whole query must equal debug=true, so these routes must add no query parameters
            // of their own.
            assertEquals("debug=true", it.uri.query)
        }
        // Guards the forEach above, which would pass without checking anything on an empty request
        // list.
        assertNotEquals(0, server.requests.size)
    }
}
