/*
 * Runs one shop session end to end under Robolectric. It starts SystemaStubServer and initializes
 * the SDK with every endpoint aimed at that server. It then tracks a page view, fetches related
 * products, wires the first result to a TextView and clicks it, and runs a smart search. Finally
 * it prints the events the server logged. The order matters: the click needs a related result, and
 * the last print reads events that the earlier calls produced.
 */
package ai.systema.example

import ai.systema.android.SystemaAIClient
import ai.systema.android.monitorRecItem
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.request.QueryItem
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.SmartSearchRequest
import ai.systema.stubs.SystemaStubServer
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Plays a shop app on the Android host that Robolectric provides, against the backend stand-in in
 * stubs/. Run it with `mvn -q test -Dtest=ShopExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ShopExample {
    @Test
    fun run() = runBlocking {
        val server = SystemaStubServer().start()
        val app = RuntimeEnvironment.getApplication()
        // Every EndpointType maps to the server's URL, so all four services go to the stub server.
        // TAG_MAPPING gives each Systema tag name the view tag id that SystemaTagger reads and
        // writes.
        val systema = SystemaAIClient.initialize(
            clientID = "shop",
            logLevel = SystemaLogLevel.NONE,
            proxyUrls = EndpointType.values().associateWith { server.url },
            meta = mapOf("TAG_MAPPING" to mapOf(
                "systema_product_id" to 0x7f0b0001, "systema_product_price" to 0x7f0b0002,
                "systema_product_currency" to 0x7f0b0003, "systema_rec_id" to 0x7f0b0004,
                "systema_product_url" to 0x7f0b0005, "systema_referrer_url" to 0x7f0b0006,
                "systema_monitoring_enabled" to 0x7f0b0007)),
            context = app
        )
        println("started: fingerprint ${systema.getUserSnapshot().fingerprint}")

        val viewed = systema.trackPageViewed(productId = "sh-001", url = "https://shop.example/p/sh-001")
        // isSuccessful is checked first because value() throws the stored error on failure and
        // error() throws on success.
        println("page view: ${if (viewed.isSuccessful()) viewed.value().status else viewed.error()}")

        val related = systema.getRelated(RecommendationRequest(id = "sh-001"))
        println("related to sh-001: ${related.value().results.map { it.title }}")

        val item = TextView(app)
        // The callback may run on another thread, so its Result is handed over through a future.
        val clicked = CompletableFuture<Result<*>>()
        systema.monitorRecItem(item, related.value().results.first()) { clicked.complete(it) }
        item.performClick()
        // Blocks for at most 20 seconds; if the callback never fires, get throws and the run
        // fails.
        println("click: ${clicked.get(20, TimeUnit.SECONDS)}")

        val found = systema.smartSearch(SmartSearchRequest(query = listOf(QueryItem("watch", "text"))))
        println("search 'watch': ${found.value().results.map { it.title }}")

        // events holds what the server received, each printed as its Type and ProductId.
        println("the stand-in received: ${server.events.map { "${it["Type"]} ${it["ProductId"]}" }}")
        server.stop()
    }
}
