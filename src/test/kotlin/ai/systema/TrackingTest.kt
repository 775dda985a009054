/*
 * Drives every tracking call of the client against the server inherited from Backend and inspects
 * the JSON events it records. Each test calls a track method, unwraps the result with ok(), then
 * reads fields of the latest recorded event through last(). Suspend forms run under runBlocking,
 * and callback forms are wrapped by callback. Beyond the field mapping, the tests pin the
 * per-event Sequence counter. They also show that events rejected by validation come back as
 * errors and are never recorded.
 */
package ai.systema

import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.OrderItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.cart.ShippingAddress
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.prepContainerItem
import ai.systema.model.tracker.wishlist.WishlistItem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest : Backend() {
    private val url = "https://shop.test/p/sh-001"
    /**
     * A single-item order whose charged and total amounts match.
     * refusedEventsComeBackAsErrorsAndAreNotSent copies it with an empty items list to reach the
     * Order.Items check.
     */
    private val order = PurchaseOrder(
        orderId = "o-1", chargedAmount = 129.0, totalAmount = 129.0, taxAmount = 11.7, shippingAmount = 0.0,
        currency = "AUD", shippingAddress = ShippingAddress("Sydney", "NSW", "2000", "AU"),
        items = listOf(OrderItem("sh-001", 1, 129.0))
    )

    /**
     * Returns the most recently recorded event and throws if nothing has been sent yet.
     */
    private fun last(): JsonObject = server.events.last()

    @Test
    fun pageViewWithProductCarriesTheSessionAndProduct() = runBlocking {
        systema.setUserIdHash("5f4dcc3b")
        // ok() yields the HTTP response, whose status must be 200. The hash set just above must
        // come back in the event as UserName.
        assertEquals(200, systema.trackPageViewed(productId = "sh-001", url = url, referrer = "https://shop.test/").ok().status.value)
        val user = systema.getUserSnapshot()
        val event = last()
        assertEquals("PageView", event.text("Type"))
        assertEquals("shop", event.text("ClientId"))
        assertEquals("dev", event.text("Environment"))
        assertEquals(user.fingerprint, event.text("Fingerprint"))
        assertEquals(user.sessionId, event.text("SessionId"))
        assertEquals(user.userAgent, event.text("UserAgent"))
        assertEquals("5f4dcc3b", event.text("UserName"))
        assertEquals("sh-001", event.text("ProductId"))
        assertEquals(url, event.text("Url"))
        assertEquals("https://shop.test/", event.text("Referer"))
        // EventDate is an object, and only the presence of its UtcDate key is checked because the
        // time itself varies.
        assertTrue(event.getValue("EventDate").jsonObject.containsKey("UtcDate"))
        // The event Version is pinned as its own literal, separate from the 0.1.0 tag in the user
        // agent.
        assertEquals("0.1.0rc1.Mobile", event.text("Version"))
    }

    @Test
    fun pageViewWithoutProduct() = runBlocking {
        systema.trackPageViewed(url = "https://shop.test/sale").ok()
        // With no product the ProductId key must be absent, because a key holding JSON null would
        // return JsonNull here, not null.
        assertNull(last()["ProductId"])
        assertEquals("https://shop.test/sale", last().text("Url"))
    }

    @Test
    fun itemClicked() = runBlocking {
        systema.trackItemClicked(productId = "sh-002", url = url, recId = "r-1").ok()
        assertEquals("ItemClicked", last().text("Type"))
        assertEquals("r-1", last().text("RecId"))
    }

    @Test
    fun containerShownCarriesItsProductAndContainers() = runBlocking {
        val container = ItemContainer(listOf(prepContainerItem("r-1"), prepContainerItem("r-2")), "res-1")
        systema.trackContainerShown(productId = "sh-001", containers = listOf(container), url = url).ok()
        assertEquals("ContainerShown", last().text("Type"))
        assertEquals("sh-001", last().text("ProductId"))
        val sent = last().getValue("Containers").jsonArray.single().jsonObject
        assertEquals("res-1", sent.text("ResultId"))
        // Products keeps the order of the container's items, so index 1 is r-2. Product entries
        // use the lowercase recId key, unlike the capitalised event fields.
        assertEquals("r-2", sent.getValue("Products").jsonArray[1].jsonObject.text("recId"))
    }

    @Test
    fun cartItemAcquiredAndRelinquished() = runBlocking {
        systema.trackItemAcquired("sh-001", listOf(CartItem("sh-001", 2, 129.0)), url).ok()
        assertEquals("AddToCart", last().text("Type"))
        // Items is an array of objects with lowercase keys, and the CartItem quantity of 2 arrives
        // as a JSON integer.
        assertEquals(2, last().getValue("Items").jsonArray[0].jsonObject.getValue("quantity").jsonPrimitive.int)
        systema.trackItemRelinquished("sh-001", CartItem("sh-001", 1), url).ok()
        assertEquals("RemoveFromCart", last().text("Type"))
        // A removal sends one Item object rather than an array, keyed by the hyphenated item-id.
        assertEquals("sh-001", last().getValue("Item").jsonObject.text("item-id"))
    }

    @Test
    fun acquisitionComplete() = runBlocking {
        systema.trackAcquisitionComplete(order, url).ok()
        assertEquals("Purchase", last().text("Type"))
        // The order is nested under Order and uses hyphenated keys such as order-id.
        assertEquals("o-1", last().getValue("Order").jsonObject.text("order-id"))
    }

    @Test
    fun wishlistAcquiredAndRelinquished() = runBlocking {
        systema.trackWishlistAcquired("wt-001", listOf(WishlistItem("wt-001")), url).ok()
        assertEquals("AddToWishlist", last().text("Type"))
        systema.trackWishlistRelinquished("wt-001", WishlistItem("wt-001"), url).ok()
        assertEquals("RemoveFromWishlist", last().text("Type"))
        assertEquals("wt-001", last().getValue("Item").jsonObject.text("item-id"))
    }

    @Test
    fun sequenceGrowsByOnePerEvent() = runBlocking {
        repeat(3) { systema.trackPageViewed(url = url).ok() }
        // Sequence starts at 0 for the first event and grows by one per event sent, so three page
        // views give 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), server.events.map { it.getValue("Sequence").jsonPrimitive.int })
    }

    @Test
    fun callbackFormsDeliverTheSameResults() = runBlocking {
        // One event is expected per call, in this order. Both page view forms, with and without a
        // product, produce PageView.
        val results = listOf(
            callback { r -> systema.trackPageViewed(productId = "sh-001", url = url, result = r) },
            callback { r -> systema.trackPageViewed(url = url, result = r) },
            callback { r -> systema.trackItemClicked("sh-001", url, "r-1", result = r) },
            callback { r -> systema.trackContainerShown(containers = listOf(), url = url, result = r) },
            callback { r -> systema.trackItemAcquired("sh-001", listOf(CartItem("sh-001", 1)), url, result = r) },
            callback { r -> systema.trackItemRelinquished("sh-001", CartItem("sh-001", 1), url, result = r) },
            callback { r -> runBlocking { systema.trackAcquisitionComplete(order, url, result = r) } },
            callback { r -> systema.trackWishlistAcquired("wt-001", listOf(WishlistItem("wt-001")), url, result = r) },
            callback { r -> systema.trackWishlistRelinquished("wt-001", WishlistItem("wt-001"), url, result = r) },
        )
        // All nine results must succeed with status 200, and the recorded types must follow the
        // call order exactly.
        assertTrue(results.all { it.isSuccessful() && it.value().status.value == 200 })
        assertEquals(
            listOf("PageView", "PageView", "ItemClicked", "ContainerShown", "AddToCart", "RemoveFromCart", "Purchase", "AddToWishlist", "RemoveFromWishlist"),
            server.events.map { it.text("Type") })
    }

    @Test
    fun refusedEventsComeBackAsErrorsAndAreNotSent() = runBlocking {
        // A URL made of a single space counts as blank. The call fails validation, and error()
        // exposes the message.
        val blankUrl = systema.trackContainerShown(containers = listOf(), url = " ")
        assertEquals("Invalid \"Url\". Cannot be blank.", blankUrl.error().message)
        val blankProduct = systema.trackItemAcquired(" ", listOf(), url)
        assertEquals("Invalid \"ProductId\". Cannot be blank.", blankProduct.error().message)
        // order.copy keeps every other field valid, so only the empty items list triggers the
        // failure.
        val noItems = systema.trackAcquisitionComplete(order.copy(items = listOf()), url)
        assertEquals("Invalid \"Order.Items\". Cannot be empty.", noItems.error().message)
        // An empty URL fails through the callback form as well.
        val viaCallback = callback { r -> systema.trackItemClicked("sh-001", "", "r-1", result = r) }
        assertFalse(viaCallback.isSuccessful())
        // None of the four refused calls may reach the server.
        assertTrue(server.events.isEmpty())
    }
}
