/*
 * Stand-in for the app's API server, which can't be had here: an in-process HTTP server on a
 * loopback port (okhttp's MockWebServer carries the HTTP) doing the server's work in memory.
 * Accounts, tokens, magic links, device codes, receipts and lists live while the JVM runs; the
 * catalog comes from stubs/server/data.json. Besides the API (under /api/) it has:
 *   POST /stand-in/activate {user_code, email}   the user's step on a second device (GET: a form)
 *   POST /stand-in/activate-link {email}          the user opens the e-mailed magic link
 *   POST /stand-in/receipts {email, product_id, purchase_token, platform?}  a store purchase of a customer
 *   GET  /stand-in/speedtest                      2 MB of bytes for the TV diagnostics speed test
 */
package tv.vhx.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID

object ApiStandIn {
    private const val URL_PROPERTY = "vhx.standin.url"

    /**
     * Starts the server once per JVM (later calls, from any Robolectric sandbox, return the running
     * one), sets System properties `vhx.api.url` and `vhx.speedtest.url`; returns the API base URL.
     */
    @Synchronized
    fun start(): String {
        System.getProperty(URL_PROPERTY)?.let { return it }
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        val server = MockWebServer()
        server.dispatcher = StandInDispatcher(data) { path -> server.url(path).toString() }
        server.start(InetAddress.getLoopbackAddress(), 0)
        val baseUrl = server.url("/api/").toString()
        System.setProperty("vhx.api.url", baseUrl)
        System.setProperty("vhx.speedtest.url", server.url("/stand-in/speedtest").toString())
        System.setProperty(URL_PROPERTY, baseUrl)
        return baseUrl
    }
}

private class StandInDispatcher(private val data: JsonObject, private val url: (String) -> String) : Dispatcher() {

    class Customer(val id: String, val email: String, val password: String) {
        var name: String? = null
        var marketingOptIn = false
        var subscriptionSource: String? = null
        val purchasedAt = linkedMapOf<Long, Long>()  // unlocked product id -> purchase time
        val watchlist = mutableListOf<Long>()
    }

    class Token(val access: String, val refresh: String, val customer: Customer, val expiresAt: Long)
    /** Activation closes at [expiresAt]; polling reports the expiry two intervals later (see [token]). */
    class DeviceCode(val userCode: String, val expiresAt: Long, val pollingEndsAt: Long, var customer: Customer? = null)
    class MagicLink(val customer: Customer, var activated: Boolean = false)

    private val gson = Gson()
    private val customers = mutableMapOf<String, Customer>()  // by e-mail
    private val tokens = mutableMapOf<String, Token>()  // by access token
    private val deviceCodes = mutableMapOf<String, DeviceCode>()
    private val magicLinks = mutableMapOf<String, MagicLink>()
    private val receipts = mutableMapOf<String, Customer>()  // by purchase token
    private val pushTokens = mutableMapOf<String, String?>()  // push token -> customer id

    private val items: Map<Long, JsonObject> =
        listOf("videos" to "video", "collections" to "collection", "extra_files" to "extra_file").flatMap { (key, entity) ->
            data[key].asJsonArray.map { it.asJsonObject.deepCopy().apply { addProperty("entity", entity) } }
        }.associateBy { it["id"].asLong }
    private val products = data["products"].asJsonArray.map { it.asJsonObject }
    private val subscriptionIds = products.filter { it["is_subscription"].asBoolean }.map { it["id"].asLong }
    private val tokenLifetime = data["token_lifetime_seconds"].asLong

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) { handle(request) }

    private fun handle(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val (root, route) = requestUrl.encodedPath.trim('/').split('/').let { it.first() to it.drop(1) }
        val method = request.method!!
        val body = request.body.readUtf8()
        val params = params(request.getHeader("Content-Type").orEmpty(), body)
        if (root == "stand-in") return standIn("$method ${route.firstOrNull()}", params)
        if (root != "api" || route.isEmpty()) return error(404, "not_found")
        // A bearer token, when sent, must be valid on every call.
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val caller = bearer?.let { tokens[it]?.takeIf { token -> token.expiresAt > now() } }
        if (bearer != null && caller == null) return error(401, "invalid_token")
        return when (route.joinToString("/")) {
            "customers" -> createCustomer(params)
            "customers/billing" -> findCustomerByBilling(body)
            "oauth/token" -> token(params)
            "oauth/device" -> newDeviceCode()
            "oauth/revoke" -> { params["token"]?.let(tokens::remove); ok() }
            "auth/link" -> customer(params)?.let { customer ->
                val id = UUID.randomUUID().toString()
                magicLinks[id] = MagicLink(customer)
                json(405, mapOf("result" to mapOf("type" to "magic_link", "status_url" to url("/api/auth/link/$id/status"))))
            } ?: error(404, "not_found")
            "me/devices" -> { params["token"]?.let { pushTokens[it] = caller?.customer?.id }; ok() }
            else -> when {
                route.size == 4 && route[0] == "auth" && route[3] == "status" -> magicLinkStatus(route[2])
                route[0] != "me" -> catalog(route, requestUrl::queryParameter)
                caller == null -> error(401, "invalid_token")
                else -> me(method, route.drop(1), params, caller)
            }
        }
    }

    private fun now() = System.currentTimeMillis()

    /** Form fields or the top-level fields of a JSON body, as strings. */
    private fun params(contentType: String, body: String): Map<String, String> = when {
        body.isBlank() -> emptyMap()
        contentType.contains("json") -> JsonParser.parseString(body).asJsonObject.entrySet()
            .filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        else -> body.split('&').map { it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
            .associate { it[0] to it.getOrElse(1) { "" } }
    }

    private fun customer(params: Map<String, String>) = customers[params["email"].orEmpty().trim().lowercase()]

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun ok() = json(200, JsonObject())

    private fun error(code: Int, error: String) = json(code, mapOf("error" to error))

    private fun createCustomer(params: Map<String, String>): MockResponse {
        val email = params["email"].orEmpty().trim().lowercase()
        val password = params["password"].orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || password.length < 6) return error(422, "invalid_customer")
        if (email in customers) return error(422, "email_taken")
        return json(201, customerJson(Customer(UUID.randomUUID().toString(), email, password).also { customers[email] = it }))
    }

    private fun issueToken(customer: Customer): Map<String, Any> {
        val token = Token(UUID.randomUUID().toString(), UUID.randomUUID().toString(), customer, now() + tokenLifetime * 1000)
        tokens[token.access] = token
        return mapOf("access_token" to token.access, "refresh_token" to token.refresh, "token_type" to "bearer", "expires_in" to tokenLifetime)
    }

    private fun token(params: Map<String, String>): MockResponse = when (params["grant_type"]) {
        "password" -> customers[params["username"].orEmpty().trim().lowercase()]?.takeIf { it.password == params["password"] }
            ?.let { json(200, issueToken(it)) } ?: error(401, "invalid_grant")
        "refresh_token" -> tokens.values.firstOrNull { it.refresh == params["refresh_token"] }
            ?.let { old -> tokens.remove(old.access); json(200, issueToken(old.customer)) } ?: error(401, "invalid_token")
        "urn:ietf:params:oauth:grant-type:device_code" -> {
            val code = deviceCodes[params["device_code"]]
            val customer = code?.customer
            when {
                code == null -> error(400, "invalid_grant")
                customer != null -> { deviceCodes.remove(params["device_code"]); json(200, issueToken(customer)) }
                // Still "pending" for a while after expiry: the app times the code on its own clock
                // and asks for a new one then; any other answer would end its sign-in flow.
                code.pollingEndsAt > now() -> error(400, "authorization_pending")
                else -> error(400, "expired_token")
            }
        }
        else -> error(400, "unsupported_grant_type")
    }

    private fun newDeviceCode(): MockResponse {
        val settings = data["device_code"].asJsonObject
        val deviceCode = UUID.randomUUID().toString()
        val userCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val expiresAt = now() + settings["expires_in"].asLong * 1000
        deviceCodes.values.removeAll { it.pollingEndsAt < now() }
        deviceCodes[deviceCode] = DeviceCode(userCode, expiresAt, expiresAt + 2 * settings["interval"].asLong * 1000)
        return json(200, settings.deepCopy().apply {
            addProperty("device_code", deviceCode)
            addProperty("user_code", userCode)
            addProperty("verification_uri", url("/stand-in/activate"))
        })
    }

    /** 202 until the link is opened, then the token (once). */
    private fun magicLinkStatus(id: String): MockResponse {
        val link = magicLinks[id] ?: return error(404, "not_found")
        if (!link.activated) return MockResponse().setResponseCode(202)
        magicLinks.remove(id)
        return json(200, issueToken(link.customer))
    }

    /** The customer owning a store receipt (matched by purchase token), signed in with a new token. */
    private fun findCustomerByBilling(body: String): MockResponse {
        val purchaseToken = runCatching {
            JsonParser.parseString(body).asJsonObject["receipt"].asJsonObject["purchase_token"].asString
        }.getOrNull() ?: return error(400, "invalid_receipt")
        val customer = receipts[purchaseToken] ?: return error(404, "not_found")
        return json(200, mapOf("customer" to customerJson(customer), "oauth_token" to issueToken(customer)))
    }

    private fun customerJson(customer: Customer) = mapOf(
        "id" to customer.id, "email" to customer.email, "name" to customer.name, "marketing_opt_in" to customer.marketingOptIn,
        "permissions" to mapOf(
            "is_subscriber" to customer.purchasedAt.keys.any { it in subscriptionIds },
            "unlocked_product_ids" to customer.purchasedAt.keys,
            "subscription_source" to customer.subscriptionSource,
        ),
    )

    private fun me(method: String, route: List<String>, params: Map<String, String>, caller: Token): MockResponse {
        val customer = caller.customer
        return when (route.firstOrNull()) {
            null -> when (method) {
                "GET" -> json(200, customerJson(customer))
                "DELETE" -> {
                    customers.remove(customer.email)
                    tokens.values.removeAll { it.customer == customer }
                    receipts.values.removeAll { it == customer }
                    ok()
                }
                else -> updateCustomer(customer, params)
            }
            "settings" -> updateCustomer(customer, params)
            "devices" -> {  // revoke: only the caller's token stays valid
                val others = tokens.values.filter { it.customer == customer && it != caller }
                others.forEach { tokens.remove(it.access) }
                json(200, mapOf("revoked" to others.size))
            }
            "watchlist" -> {
                val id = route.getOrNull(1)?.toLongOrNull() ?: return page(customer.watchlist.mapNotNull { items[it] })
                if (id !in items) return error(404, "not_found")
                customer.watchlist.remove(id)
                if (method == "PUT") customer.watchlist.add(id)
                ok()
            }
            "purchases" -> json(200, mapOf("purchases" to customer.purchasedAt.map { (id, at) ->
                mapOf("product" to products.first { it["id"].asLong == id }, "purchased_at" to at)
            }))
            else -> error(404, "not_found")
        }
    }

    private fun updateCustomer(customer: Customer, params: Map<String, String>): MockResponse {
        params["name"]?.let { customer.name = it }
        params["marketing_opt_in"]?.let { customer.marketingOptIn = it.toBoolean() }
        return json(200, customerJson(customer))
    }

    /** Collections are sent with their item count instead of their item list. */
    private fun itemJson(item: JsonObject) = item.deepCopy().apply {
        remove("items")?.let { addProperty("items_count", it.asJsonArray.size()) }
    }

    private fun children(collection: JsonObject) = collection["items"].asJsonArray.mapNotNull { items[it.asLong] }

    /** [page] starts at 1; [sort] "alphabetical" (by title) or "newest" (reverse order), else site order. */
    private fun page(list: List<JsonObject>, page: Int = 1, perPage: Int? = null, sort: String? = null): MockResponse {
        val sorted = when (sort) {
            "alphabetical" -> list.sortedBy { it["title"].asString.lowercase() }
            "newest" -> list.reversed()
            else -> list
        }
        val size = perPage ?: sorted.size.coerceAtLeast(1)
        val items = JsonArray().apply { sorted.drop((page - 1) * size).take(size).forEach { add(itemJson(it)) } }
        return json(200, mapOf("items" to items, "total" to sorted.size))
    }

    private fun catalog(route: List<String>, query: (String) -> String?): MockResponse {
        val item = route.getOrNull(1)?.toLongOrNull()?.let { items[it] }
        val entity = item?.get("entity")?.asString
        return when {
            route == listOf("browse") -> page(data["browse"].asJsonArray.mapNotNull { items[it.asLong] })
            route == listOf("products") -> json(200, mapOf("products" to products))
            route == listOf("search") -> query("q").orEmpty().trim().lowercase().let { q ->
                page(items.values.filter { q.isNotEmpty() && "${it["title"]} ${it["description"]}".lowercase().contains(q) })
            }
            route[0] == "live_events" && route.size == 2 -> data["live_events"].asJsonArray.map { it.asJsonObject }
                .firstOrNull { it["id"].asString == route[1] }
                ?.let { json(200, mapOf("id" to it["id"], "title" to it["title"], "latest_video" to items[it["latest_video_id"].asLong]?.let(::itemJson))) }
                ?: error(404, "not_found")
            item == null || route[0] != entity + "s" -> error(404, "not_found")
            route.size == 2 -> json(200, itemJson(item))
            route[2] == "items" -> page(children(item), query("page")?.toIntOrNull() ?: 1, query("per_page")?.toIntOrNull(), query("sort"))
            route[2] != "sections" -> error(404, "not_found")
            route.size == 3 -> json(200, mapOf("sections" to children(item).filter { it["entity"].asString == "collection" }.map(::itemJson)))
            else -> children(item).firstOrNull { it["id"].asString == route[3] }
                ?.let { json(200, mapOf("id" to it["id"], "title" to it["title"])) } ?: error(404, "not_found")
        }
    }

    private fun standIn(action: String, params: Map<String, String>): MockResponse = when (action) {
        "GET speedtest" -> MockResponse().setHeader("Content-Type", "application/octet-stream")
            .setBody(Buffer().write(ByteArray(2 * 1024 * 1024) { it.toByte() }))
        "GET activate" -> MockResponse().setHeader("Content-Type", "text/html")
            .setBody("<form method=post>Code <input name=user_code> E-mail <input name=email> <button>Activate</button></form>")
        "POST activate" -> {
            val code = deviceCodes.values.firstOrNull { it.userCode == params["user_code"]?.trim()?.uppercase() && it.expiresAt > now() }
            val customer = customer(params)
            if (code == null || customer == null) error(404, "unknown_code_or_customer") else { code.customer = customer; ok() }
        }
        "POST activate-link" -> magicLinks.values.filter { it.customer == customer(params) }
            .onEach { it.activated = true }.let { if (it.isEmpty()) error(404, "no_pending_link") else ok() }
        "POST receipts" -> {
            val customer = customer(params)
            val productId = params["product_id"]?.toLongOrNull()?.takeIf { id -> products.any { it["id"].asLong == id } }
            val purchaseToken = params["purchase_token"]
            if (customer == null || productId == null || purchaseToken == null) error(400, "invalid_receipt") else {
                receipts[purchaseToken] = customer
                customer.purchasedAt[productId] = now()
                if (productId in subscriptionIds) customer.subscriptionSource = params["platform"] ?: "android"
                json(201, JsonObject())
            }
        }
        else -> error(404, "not_found")
    }
}
