/*
 * Exercises the view-tagging and monitoring helpers on Robolectric views. Tags written onto a view
 * must read back. Attaching, laying out, scrolling and clicking monitored views must send the
 * matching events to the server. The client comes from Backend with a TAG_MAPPING meta that gives
 * each tag name an id. Because an event cannot be assumed to have arrived when a view call
 * returns, tests run the main looper with idle and poll with awaitEvents, and settle waits before
 * a no-event check. Shared helpers build a container of tagged item views and a scroll page that
 * places it below the visible area.
 */
package ai.systema

import ai.systema.android.SystemaAIClient
import ai.systema.android.SystemaTagger
import ai.systema.android.addContainerTags
import ai.systema.android.addOnAttachStateChangeListener
import ai.systema.android.addOnClickListener
import ai.systema.android.addOnLayoutChangeListener
import ai.systema.android.addProductTags
import ai.systema.android.getAddToCartListener
import ai.systema.android.getAddToWishlistListener
import ai.systema.android.getRemoveFromCartListener
import ai.systema.android.getRemoveFromWishlistListener
import ai.systema.android.listener.SystemaOnParentScrollChangeListener
import ai.systema.android.monitorAddToCartButton
import ai.systema.android.monitorAddToWishlistButton
import ai.systema.android.monitorNonProductPage
import ai.systema.android.monitorProductPage
import ai.systema.android.monitorRecContainer
import ai.systema.android.monitorRecItem
import ai.systema.android.monitorRemoveFromCartButton
import ai.systema.android.monitorRemoveFromWishlistButton
import ai.systema.android.setParentOnScrollChangeListener
import ai.systema.enums.EndpointType
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.wishlist.WishlistItem
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Ten tag names, each given the next integer in list order starting from the base:
 * systema_product_id gets the base and systema_observed gets base plus 9. The map goes to Backend
 * as the TAG_MAPPING meta and to every SystemaTagger getter.
 */
private val MAPPING = listOf(
    "systema_product_id", "systema_product_price", "systema_product_currency", "systema_rec_id", "systema_product_url",
    "systema_referrer_url", "systema_result_id", "systema_container_url", "systema_monitoring_enabled", "systema_observed",
).mapIndexed { i, name -> name to 0x7f0b0001 + i }.toMap()

@RunWith(RobolectricTestRunner::class)
class ViewMonitoringTest : Backend(mapOf("TAG_MAPPING" to MAPPING)) {
    private val home = "https://shop.example/home"
    // Fetched once per test instance on first use, so tests that never touch recs make no
    // recommendation request. Its results provide the product tags, and its resultId provides the
    // container tags.
    private val recs by lazy { runBlocking { systema.getRelated(RecommendationRequest(id = "sh-001")).ok() } }
    // Built lazily and taken through setup, so views set as its content get attached and laid out.
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    // The last page URL lives on SystemaTagger rather than on the test instance. Clearing it
    // before each test keeps a page viewed in an earlier test from becoming a referrer.
    @Before
    fun forgetLastPage() = SystemaTagger.setLastPageUrl("")

    // Runs every task queued on the main looper, delivering pending attach, layout and click work.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Puts [v] on screen and lets it be attached and laid out. */
    private fun show(v: View) = activity.setContentView(v).also { idle() }

    /** Waits for the stand-in to hold [n] events; fails if it holds another number. */
    private fun awaitEvents(n: Int): List<JsonObject> {
        // Polls every 20 ms for at most 20 seconds, idling the looper each round so that callbacks
        // queued on it can run and send.
        val end = System.currentTimeMillis() + 20_000
        while (server.events.size < n && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        return server.events.also { assertEquals(n, it.size) }
    }

    /** Gives a wrongly sent event time to arrive, before asserting that none did. */
    private fun settle() = Thread.sleep(700).also { idle() }

    /** [container] holding three item views tagged with the first three recommendations, and one untagged view. */
    private fun withItems(container: LinearLayout) = container.apply {
        // Only the first three results become tagged item views, each 30 by 30 px. The fourth,
        // untagged view lets the ContainerShown test check that untagged children are left out of
        // Products.
        recs.results.take(3).forEach { p -> addView(View(context).also { systema.addProductTags(it, p).getOrThrow() }, LinearLayout.LayoutParams(30, 30)) }
        addView(View(context), LinearLayout.LayoutParams(30, 30))
    }

    /** A scroll view whose item container lies below the fold (the screen is 470 px high). */
    private fun scrollPage(): Pair<ScrollView, LinearLayout> {
        // A 2000 px spacer sits above the container, so the container starts at y 2000, below the
        // 470 px screen. Scrolling to 2100 brings it into sight.
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(View(activity), LinearLayout.LayoutParams(100, 2000))
        val container = withItems(LinearLayout(activity))
        column.addView(container, LinearLayout.LayoutParams(200, 100))
        return ScrollView(activity).apply { addView(column) } to container
    }

    // Add events carry an Items array holding one entry, while remove events carry a single Item
    // object. This returns that one item either way and throws if Items holds more than one.
    private fun JsonObject.items() = (this["Items"]?.jsonArray?.single() ?: getValue("Item")).jsonObject

    @Test
    fun tagsAreWrittenOnTheViewAndReadBack() {
        val p = recs.results[0]
        val v = View(activity)
        systema.addProductTags(v, p, referrerUrl = home).getOrThrow()
        systema.addContainerTags(v, recs).getOrThrow()
        assertEquals(
            listOf(p.id, p.price.toString(), p.currency, p.recId, p.link, home, recs.resultId, "https://shop/${recs.resultId}"),
            with(SystemaTagger) {
                listOf(getProductId(v, MAPPING), getProductPrice(v, MAPPING), getProductCurrency(v, MAPPING), getRecId(v, MAPPING),
                    getPageUrl(v, MAPPING), getReferrerUrl(v, MAPPING), getResultId(v, MAPPING), getContainerUrl(v, MAPPING))
            }
        )
    }

    @Test
    fun productPageSendsPageViewWhenAttached() {
        val p = recs.results[0]
        val page = FrameLayout(activity)
        // A non-null return means monitoring started. Nothing may be sent before the view is
        // attached, which the settle and the empty check confirm.
        assertNotNull(systema.monitorProductPage(page, p))
        settle()
        assertTrue(server.events.isEmpty())
        show(page)
        // Attaching the page through show sends exactly one PageView, whose Url is the product
        // link.
        val event = awaitEvents(1).single()
        assertEquals(listOf("PageView", p.id, p.link), listOf(event.text("Type"), event.text("ProductId"), event.text("Url")))
    }

    @Test
    fun nonProductPageSendsPageViewAndBecomesTheNextReferrer() {
        val page = FrameLayout(activity)
        assertNotNull(systema.monitorNonProductPage(page, home))
        show(page)
        val event = awaitEvents(1).single()
        // A non-product page sends no ProductId and uses the URL it was given.
        assertEquals(listOf("PageView", null, home), listOf(event.text("Type"), event.text("ProductId"), event.text("Url")))

        // The item view is never shown; a click alone must send ItemClicked. Its Referer must be
        // the URL recorded when the non-product page was viewed.
        val item = View(activity).also { systema.monitorRecItem(it, recs.results[0]) }
        item.performClick()
        assertEquals(home, awaitEvents(2)[1].text("Referer"))
    }

    @Test
    fun recContainerOnScreenReportsItsItemsOnce() {
        var layouts = 0
        val container = withItems(LinearLayout(activity))
        // The nine-parameter lambda is the caller's layout listener, and it counts layout passes
        // for the check after requestLayout.
        assertNotNull(systema.monitorRecContainer(container, recs, { _, _, _, _, _, _, _, _, _ -> layouts++ }))
        show(container)
        val event = awaitEvents(1).single()
        assertEquals("ContainerShown", event.text("Type"))
        val sent = event.getValue("Containers").jsonArray.single().jsonObject
        assertEquals(recs.resultId, sent.text("ResultId"))
        // Compared as sets because the test does not fix the order in which item views are
        // reported. Only the three tagged items may appear.
        assertEquals(recs.results.take(3).map { it.recId }.toSet(), sent.getValue("Products").jsonArray.map { it.jsonObject.text("recId") }.toSet())

        // A forced layout must reach the caller's listener again, for at least two passes, yet
        // must not send a second ContainerShown.
        container.requestLayout()
        settle()
        assertTrue(layouts >= 2)
        assertEquals(1, server.events.size)
    }

    @Test
    fun recContainerBelowTheFoldIsReportedWhenScrolledIntoSight() {
        val (scroller, container) = scrollPage()
        // The scroll listener gets the client and the mapping. Passed to monitorRecContainer
        // together with the scroll view, it makes the report wait until the container is in sight.
        val scrollListener = SystemaOnParentScrollChangeListener(systema, MAPPING)
        assertNotNull(systema.monitorRecContainer(container, recs, scrollableView = scroller, systemaScrollChangeListener = scrollListener))
        show(scroller)
        // After showing, the container is still below the fold, so no event may arrive.
        settle()
        assertTrue(server.events.isEmpty())
        // Scrolling to 2100 puts the container, which starts at 2000, inside the visible area and
        // triggers the report.
        scroller.scrollTo(0, 2100)
        val event = awaitEvents(1).single()
        assertEquals("ContainerShown", event.text("Type"))
        assertEquals(recs.resultId, event.getValue("Containers").jsonArray.single().jsonObject.text("ResultId"))
    }

    @Test
    fun recItemClickSendsItemClickedAndRunsTheCallersListener() {
        val p = recs.results[1]
        var clicks = 0
        val item = View(activity)
        // The caller's click listener must run exactly once next to the ItemClicked event.
        assertNotNull(systema.monitorRecItem(item, p, { clicks++ }))
        item.performClick()
        val event = awaitEvents(1).single()
        assertEquals(listOf("ItemClicked", p.id, p.recId, p.link), listOf(event.text("Type"), event.text("ProductId"), event.text("RecId"), event.text("Url")))
        assertEquals(1, clicks)
    }

    @Test
    fun cartAndWishlistButtonsSendTheCallersItemsAndRunTheCallersListener() {
        val p = recs.results[0]
        var clicks = 0
        // Each monitor gets the product for ProductId and a lambda that supplies the items. The
        // items sent are those lambdas' values, not the product itself.
        val monitors = listOf<(View) -> Any?>(
            { systema.monitorAddToCartButton(it, p, { listOf(CartItem("bg-001", 2)) }, { clicks++ }) },
            { systema.monitorRemoveFromCartButton(it, p, { CartItem("bg-002", 1) }, { clicks++ }) },
            { systema.monitorAddToWishlistButton(it, p, { listOf(WishlistItem("wt-001")) }, { clicks++ }) },
            { systema.monitorRemoveFromWishlistButton(it, p, { WishlistItem("wt-002") }, { clicks++ }) },
        )
        // Waiting after each click keeps the four recorded events in the same order as the
        // monitors.
        monitors.forEachIndexed { i, monitor ->
            View(activity).also { assertNotNull(monitor(it)) }.performClick()
            awaitEvents(i + 1)
        }
        val events = server.events
        assertEquals(listOf("AddToCart", "RemoveFromCart", "AddToWishlist", "RemoveFromWishlist"), events.map { it.text("Type") })
        assertEquals(listOf("bg-001", "bg-002", "wt-001", "wt-002"), events.map { it.items().text("item-id") })
        // The quantity is read as JSON content text, so the integer 2 compares as the string "2".
        assertEquals("2", events[0].items().text("quantity"))
        assertTrue(events.all { it.text("ProductId") == p.id })
        assertEquals(4, clicks)
    }

    @Test
    fun addedAndSetListenersSendTheirEventAndRunTheCallersListener() {
        val ran = mutableSetOf<String>()
        // Tagging the scroll view with a product lets its attach send a product PageView. Tagging
        // the container with recs lets scroll and layout send ContainerShown. The item keeps the
        // product tags it got in withItems, which the click needs.
        val (scroller, container) = scrollPage()
        val item = container.getChildAt(0)
        systema.addProductTags(scroller, recs.results[3]).getOrThrow()
        systema.addContainerTags(container, recs).getOrThrow()
        // These add and set helpers attach tracking while keeping the caller's listener running.
        // Each returns a Result, which getOrThrow unwraps so that a failure ends the test.
        systema.addOnAttachStateChangeListener(scroller, object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { ran += "attach" }
            override fun onViewDetachedFromWindow(v: View) {}
        }).getOrThrow()
        systema.addOnLayoutChangeListener(container, { _, _, _, _, _, _, _, _, _ -> ran += "layout" }).getOrThrow()
        systema.setParentOnScrollChangeListener(container, scroller, { _, _, _, _, _ -> ran += "scroll" }).getOrThrow()
        systema.addOnClickListener(item, { ran += "click" }).getOrThrow()

        show(scroller)
        settle()
        // Only the attach sends an event before scrolling, because the container is still below
        // the fold.
        assertEquals("PageView", awaitEvents(1)[0].text("Type"))
        scroller.scrollTo(0, 2100)
        assertEquals("ContainerShown", awaitEvents(2)[1].text("Type"))
        item.performClick()
        assertEquals("ItemClicked", awaitEvents(3)[2].text("Type"))
        // Each caller listener ran at least once; the set records which ones ran, not how often.
        assertEquals(setOf("attach", "layout", "scroll", "click"), ran)
    }

    @Test
    fun secondMonitoringOfAPageOrContainerIsSkipped() {
        val extra = mutableListOf<String>()
        val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { extra += "attach" }
            override fun onViewDetachedFromWindow(v: View) {}
        }
        // The product page and the container are children of the non-product page, so showing page
        // attaches all three at once.
        val page = FrameLayout(activity)
        val productPage = FrameLayout(activity).also { page.addView(it) }
        val container = withItems(LinearLayout(activity)).also { page.addView(it) }
        assertNotNull(systema.monitorNonProductPage(page, home))
        assertNotNull(systema.monitorProductPage(productPage, recs.results[0]))
        assertNotNull(systema.monitorRecContainer(container, recs))
        // A second monitoring call on an already monitored page or container returns null. Its
        // listener is never registered, as the empty extra list later shows.
        assertNull(systema.monitorNonProductPage(page, home, attach))
        assertNull(systema.monitorProductPage(productPage, recs.results[0], attach))
        assertNull(systema.monitorRecContainer(container, recs, { _, _, _, _, _, _, _, _, _ -> extra += "layout" }))

        show(page)
        // Two PageViews and one ContainerShown arrive in no fixed order, hence the set comparison.
        // The settle and the count of three then check that nothing more follows.
        assertEquals(setOf("PageView", "ContainerShown"), awaitEvents(3).map { it.text("Type") }.toSet())
        settle()
        assertEquals(3, server.events.size)
        assertEquals(listOf<String>(), extra)
    }

    @Test
    fun missingProductIdOrTagReachesTheCallbackAsFailure() {
        val results = mutableListOf<Result<HttpResponse>>()
        val report = { r: Result<HttpResponse> -> results += r; Unit }
        val untagged = View(activity)
        // These listeners are built without a product. Clicking an untagged view finds no product
        // id, so each reports a failure through the callback, giving four failures.
        listOf(
            systema.getAddToCartListener({ listOf(CartItem("sh-001", 1)) }, callback = report),
            systema.getRemoveFromCartListener({ CartItem("sh-001", 1) }, callback = report),
            systema.getAddToWishlistListener({ listOf(WishlistItem("sh-001")) }, callback = report),
            systema.getRemoveFromWishlistListener({ WishlistItem("sh-001") }, callback = report),
        ).forEach { it.getOrThrow().onClick(untagged) }

        // This client's mapping has only the product id tag, so the monitor calls below cannot use
        // any of the other tags.
        val partial = runBlocking {  // an app whose mapping has only the product id tag
            SystemaAIClient.initialize(clientID = "shop", proxyUrls = EndpointType.values().associateWith { server.url },
                meta = mapOf("TAG_MAPPING" to MAPPING.filterKeys { it == "systema_product_id" }), context = RuntimeEnvironment.getApplication())
        }
        val p = recs.results[0]
        val v = View(activity)
        // All eight monitor calls return null and report a failure through the callback. Added to
        // the four earlier failures that makes twelve, and none of them may reach the server.
        listOf(
            partial.monitorProductPage(v, p, callback = report),
            partial.monitorNonProductPage(v, home, callback = report),
            partial.monitorRecContainer(v, recs, callback = report),
            partial.monitorRecItem(v, p, callback = report),
            partial.monitorAddToCartButton(v, p, { listOf() }, callback = report),
            partial.monitorRemoveFromCartButton(v, p, { CartItem(p.id, 1) }, callback = report),
            partial.monitorAddToWishlistButton(v, p, { listOf() }, callback = report),
            partial.monitorRemoveFromWishlistButton(v, p, { WishlistItem(p.id) }, callback = report),
        ).forEach { assertNull(it) }

        assertEquals(12, results.size)
        assertTrue(results.all { it.isFailure })
        settle()
        assertTrue(server.events.isEmpty())
    }
}
