// Stand-in for the shop's hosted backend, for tests and the example: a small local HTTP server that
// answers the SDK's /v1 routes from stubs/catalogue.json and keeps the tracker events it receives.
// Written from the SDK's own request/response classes; it is not the real backend.
@file:OptIn(ExperimentalSerializationApi::class)

package ai.systema.stubs

import ai.systema.enums.TrackerEventType
import ai.systema.model.index.Product
import ai.systema.model.request.CartRecommendationRequest
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.RecommendationResponse
import ai.systema.model.response.SmartSearchResponse
import ai.systema.model.response.SmartSuggestResponse
import ai.systema.model.response.SmartSuggestResult
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Default catalogue location, relative to the repo root (or any directory above the working dir). */
const val DEFAULT_CATALOGUE = "stubs/catalogue.json"

/** One catalogue entry as stored in the catalogue file. */
@Serializable
private data class CatalogueItem(
    val id: String,
    val title: String,
    val brand: String,
    val categories: List<String>,
    val tags: List<String> = emptyList(),
    val price: Double,
    val currency: String,
    val link: String,
    val image: String,
    val description: String? = null,
)

private class BadRequest(message: String) : Exception(message)

private val readJson = Json { ignoreUnknownKeys = true; allowComments = true }
private val writeJson = Json { encodeDefaults = true; explicitNulls = false }

/**
 * The stand-in backend. Bound to 127.0.0.1 on [port] (0 = any free port) by [start]; [url] is the base
 * URL to give the SDK as proxy URL for every endpoint. [events] are the tracker events received so far,
 * in arrival order. Product counts from those events drive the trending and popular routes.
 */
class SystemaStubServer(port: Int = 0, cataloguePath: String = DEFAULT_CATALOGUE) {
    private val catalogue: List<CatalogueItem> =
        readJson.decodeFromString(ListSerializer(CatalogueItem.serializer()), locate(cataloguePath).readText())
    private val lock = Any()
    private val received = mutableListOf<JsonObject>()
    private val counts = mutableMapOf<String, Int>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started (the requested one before). */
    @Volatile
    var port: Int = port
        private set

    val url: String get() = "http://127.0.0.1:$port"

    /** Snapshot of the tracker events received so far, in arrival order. */
    val events: List<JsonObject> get() = synchronized(lock) { received.toList() }

    /** A request as it arrived: its URI with the query, its headers and its body. */
    class Request(val uri: URI, val headers: Headers, val body: String)

    /** Snapshot of every request received so far, in arrival order. */
    val requests: List<Request> get() = synchronized(lock) { seen.toList() }
    private val seen = mutableListOf<Request>()

    private val routes: Map<String, (String) -> JsonElement> = mapOf(
        "/v1/tracker" to ::track,
        "/v1/product/related" to { b -> byProduct(b, ::related) },
        "/v1/product/complementary" to { b -> byProduct(b, ::complementary) },
        "/v1/product/similar" to { b -> byProduct(b, ::similar) },
        "/v1/cart/related" to { b -> byCart(b, ::related) },
        "/v1/cart/complementary" to { b -> byCart(b, ::complementary) },
        "/v1/category/trending" to { b -> byCounts(b, categoryRequired = true) },
        "/v1/category/popular" to { b -> byCounts(b, categoryRequired = true) },
        "/v1/main/trending" to { b -> byCounts(b, categoryRequired = false) },
        "/v1/main/popular" to { b -> byCounts(b, categoryRequired = false) },
        "/v1/smart-search" to ::search,
        "/v1/suggest" to ::suggest,
    )

    @Synchronized
    fun start(): SystemaStubServer {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "systema-stub").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        port = http.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(lock) { seen += Request(ex.requestURI, ex.requestHeaders, body) }
            val route = routes[path]
            when {
                route == null -> reply(ex, 404, error("unknown path $path"))
                ex.requestMethod != "POST" -> reply(ex, 405, error("use POST"))
                ex.requestHeaders.getFirst("X-Systema-Client-Id").isNullOrBlank() ->
                    reply(ex, 400, error("missing X-Systema-Client-Id header"))
                else -> reply(ex, 200, route(body))
            }
        } catch (e: BadRequest) {
            reply(ex, 400, error(e.message))
        } catch (e: Exception) {
            reply(ex, 500, error(e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = writeJson.encodeToString(JsonElement.serializer(), body).encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String?) = buildJsonObject { put("error", message ?: "error") }

    private inline fun <reified T> decode(body: String): T =
        try {
            readJson.decodeFromString<T>(body)
        } catch (e: Exception) {
            throw BadRequest("cannot read body: ${e.message}")
        }

    // ---- tracker ----

    private fun track(body: String): JsonElement {
        val event = try {
            readJson.parseToJsonElement(body) as JsonObject
        } catch (e: Exception) {
            throw BadRequest("cannot read body: event must be a JSON object")
        }
        val type = text(event["Type"])
        if (TrackerEventType.entries.none { it.name == type }) throw BadRequest("unknown \"Type\": $type")
        for (key in listOf("ClientId", "Fingerprint", "SessionId")) {
            if (text(event[key]).isNullOrBlank()) throw BadRequest("missing \"$key\"")
        }
        // Products this event is about: ProductId plus the item ids of cart, wishlist and order items.
        val items = (event["Items"] as? JsonArray).orEmpty() + listOfNotNull(event["Item"]) +
            ((event["Order"] as? JsonObject)?.get("items") as? JsonArray).orEmpty()
        val ids = (listOf(text(event["ProductId"])) + items.map { text((it as? JsonObject)?.get("item-id")) })
            .filterNotNull().filter { it.isNotBlank() }.toSet()
        val total = synchronized(lock) {
            received += event
            ids.forEach { counts[it] = (counts[it] ?: 0) + 1 }
            received.size
        }
        return buildJsonObject {
            put("status", "ok")
            put("type", type)
            put("received", total)
            put("result_id", newId())
        }
    }

    // ---- recommendations ----

    private fun byProduct(body: String, pick: (List<CatalogueItem>) -> List<CatalogueItem>): JsonElement {
        val req = decode<RecommendationRequest>(body)
        if (req.id.isNullOrBlank()) throw BadRequest("'id' is required")
        return page(pick(catalogue.filter { it.id == req.id }), req.start, req.size, req.paginationTimestamp)
    }

    private fun byCart(body: String, pick: (List<CatalogueItem>) -> List<CatalogueItem>): JsonElement {
        val req = decode<CartRecommendationRequest>(body)
        val ids = req.id.orEmpty()
        if (ids.isEmpty()) throw BadRequest("'id' is required")
        return page(pick(catalogue.filter { it.id in ids }), req.start, req.size, req.paginationTimestamp)
    }

    private fun byCounts(body: String, categoryRequired: Boolean): JsonElement {
        val req = decode<RecommendationRequest>(body)
        val wanted = req.category.orEmpty().map { it.lowercase() }
        if (categoryRequired && wanted.isEmpty()) throw BadRequest("'category' is required")
        val snapshot = synchronized(lock) { counts.toMap() }
        val items = catalogue
            .filter { p -> wanted.isEmpty() || p.categories.any { it.lowercase() in wanted } }
            .sortedByDescending { snapshot[it.id] ?: 0 } // stable: catalogue order breaks ties
        return page(items, req.start, req.size, req.paginationTimestamp)
    }

    private fun sharesCategory(a: CatalogueItem, b: CatalogueItem) =
        a.categories.any { c -> b.categories.any { it.equals(c, ignoreCase = true) } }

    /** Closeness of two products: shared categories weigh most, then brand, then each shared tag. */
    private fun score(a: CatalogueItem, b: CatalogueItem): Int =
        3 * a.categories.count { c -> b.categories.any { it.equals(c, ignoreCase = true) } } +
            (if (a.brand.equals(b.brand, ignoreCase = true)) 2 else 0) +
            a.tags.count { t -> b.tags.any { it.equals(t, ignoreCase = true) } }

    /** Other products than [seeds] that pass [keep], closest first (catalogue order breaks ties). */
    private fun rank(seeds: List<CatalogueItem>, keep: (CatalogueItem) -> Boolean): List<CatalogueItem> {
        if (seeds.isEmpty()) return emptyList()
        val seedIds = seeds.map { it.id }.toSet()
        return catalogue.filter { it.id !in seedIds && keep(it) }
            .sortedByDescending { c -> seeds.sumOf { score(it, c) } }
    }

    private fun related(seeds: List<CatalogueItem>) = rank(seeds) { c -> seeds.any { score(it, c) > 0 } }
    private fun similar(seeds: List<CatalogueItem>) = rank(seeds) { c -> seeds.any { sharesCategory(it, c) } }
    private fun complementary(seeds: List<CatalogueItem>) = rank(seeds) { c -> seeds.none { sharesCategory(it, c) } }

    private fun page(items: List<CatalogueItem>, start: Int?, size: Int?, timestamp: Long?): JsonElement {
        val results = slice(items, start, size)
        return writeJson.encodeToJsonElement(
            RecommendationResponse.serializer(),
            RecommendationResponse(
                results = results,
                size = results.size,
                total = items.size,
                paginationTimestamp = timestamp ?: System.currentTimeMillis(),
                time = Instant.now().toString(),
                resultId = newId(),
            )
        )
    }

    // ---- search ----

    private fun search(body: String): JsonElement {
        val req = decode<SmartSearchRequest>(body)
        val query = req.query.orEmpty().joinToString(" ") { it.id }.trim().lowercase()
        if (query.isEmpty()) throw BadRequest("'query' is required")
        val words = query.split(Regex("\\s+"))
        val hits = catalogue.filter { p ->
            val haystack = (listOf(p.title, p.brand) + p.categories).joinToString(" ").lowercase()
            words.all { it in haystack }
        }
        val categoryFacet = hits.flatMap { it.categories }.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }
            .take((req.facetSize ?: 10).coerceAtLeast(0))
            .map { buildJsonObject { put("name", it.key); put("count", it.value) } }
        val results = slice(hits, req.start, req.size)
        return writeJson.encodeToJsonElement(
            SmartSearchResponse.serializer(),
            SmartSearchResponse(
                results = results,
                size = results.size,
                total = hits.size,
                facets = mapOf("category" to JsonArray(categoryFacet)),
                time = Instant.now().toString(),
                paginationTimestamp = System.currentTimeMillis(),
                resultId = newId(),
            )
        )
    }

    private fun suggest(body: String): JsonElement {
        val req = decode<SmartSuggestRequest>(body)
        val query = req.query.trim().lowercase()
        if (query.isEmpty()) throw BadRequest("'query' is required")
        // Entries that contain the query, those starting with it first; at most ten of each kind.
        fun <T> matching(all: List<T>, text: (T) -> String): List<T> =
            all.filter { query in text(it).lowercase() }
                .sortedBy { if (text(it).lowercase().startsWith(query)) 0 else 1 }
                .take(10)
        val words = catalogue.flatMap { p -> (p.title + " " + p.brand).lowercase().split(" ") + p.tags }.distinct()
        val result = SmartSuggestResult(
            terms = matching(words) { it },
            didYouMean = emptyList(),
            categories = matching(catalogue.flatMap { it.categories }.distinct()) { it },
            products = matching(catalogue) { it.title + " " + it.brand }.map { it.toProduct() },
        )
        return writeJson.encodeToJsonElement(
            SmartSuggestResponse.serializer(),
            SmartSuggestResponse(query = req.query, results = result, time = Instant.now().toString(), resultId = newId())
        )
    }

    // ---- helpers ----

    private fun slice(items: List<CatalogueItem>, start: Int?, size: Int?): List<Product> =
        items.drop((start ?: 0).coerceAtLeast(0)).take((size ?: 10).coerceAtLeast(0)).map { it.toProduct() }

    private fun CatalogueItem.toProduct() = Product(
        id = id,
        brand = brand,
        currency = currency,
        description = description,
        image = image,
        images = listOf(image),
        inStock = true,
        link = link,
        price = price,
        title = title,
        recId = newId(),
        tags = tags,
        attributes = mapOf("categories" to JsonArray(categories.map { JsonPrimitive(it) })),
    )

    private fun text(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun newId() = UUID.randomUUID().toString()

    private companion object {
        /** [path] as given if it exists (or is absolute), else the first match in a directory above the working dir. */
        fun locate(path: String): File {
            val file = File(path)
            if (file.isAbsolute || file.exists()) return file
            var dir: File? = File("").absoluteFile.parentFile
            while (dir != null) {
                File(dir, path).let { if (it.exists()) return it }
                dir = dir.parentFile
            }
            return file
        }
    }
}

/** Runs the stand-in alone: `[port (default 8080)] [catalogue path]`; stops on Ctrl-C. */
fun main(args: Array<String>) {
    val server = SystemaStubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: DEFAULT_CATALOGUE).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Systema stand-in backend listening on ${server.url}")
    Thread.currentThread().join()
}
