/*
 * Stand-in for the app's API server, which can't be had here: okhttp's MockWebServer on a loopback
 * port doing the server's work in memory; the catalog comes from stubs/server/data.json, whose
 * "device_code" settings the System property vhx.standin.device_code (same JSON) overrides.
 * Besides the API (under /api/) it has the user's steps outside the app:
 *   POST /stand-in/activate {user_code, email}   enters a device code on a second device (GET: a form)
 *   POST /stand-in/activate-link {email}          opens the e-mailed magic link
 *   POST /stand-in/sso {email}                    signs in on the site's SSO page; answers {"code"}
 *   POST /stand-in/receipts {email, product_id, purchase_token, platform?}  a store purchase
 *   GET  /stand-in/speedtest                      2 MB for the TV speed test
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
    /** Starts the server once per JVM (for every Robolectric sandbox), sets `vhx.api.url` and `vhx.speedtest.url`; returns the API base URL. */
    @Synchronized
    fun start(): String {
        System.getProperty("vhx.standin.url")?.let { return it }
        val server = MockWebServer()
        server.dispatcher = StandIn(JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject) { server.url(it).toString() }
        server.start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty("vhx.api.url", server.url("/api/").toString())
        System.setProperty("vhx.speedtest.url", server.url("/stand-in/speedtest").toString())
        System.setProperty("vhx.standin.url", server.url("/api/").toString())
        return server.url("/api/").toString()
    }
}

private class StandIn(private val data: JsonObject, private val url: (String) -> String) : Dispatcher() {

    class Customer(val id: String, val email: String, val password: String) {
        var name: String? = null
        var marketingOptIn = false
        var source: String? = null
        val products = linkedSetOf<Long>()
        val watchlist = mutableListOf<Long>()
    }

    class Token(val access: String, val refresh: String, val customer: Customer, val expiresAt: Long)
    /** Activation closes at [expiresAt]; polling answers "pending" until [pollingEndsAt], two intervals later. */
    class DeviceCode(val userCode: String, val expiresAt: Long, val pollingEndsAt: Long, var customer: Customer? = null)

    private val gson = Gson()
    private val customers = mutableMapOf<String, Customer>()  // by e-mail
    private val tokens = mutableMapOf<String, Token>()  // by access token
    private val deviceCodes = mutableMapOf<String, DeviceCode>()
    private val magicLinks = mutableMapOf<String, Customer>()
    private val openedLinks = mutableSetOf<String>()
    private val ssoCodes = mutableMapOf<String, Customer>()
    private val receipts = mutableMapOf<String, Customer>()  // by purchase token
    private val pushTokens = mutableMapOf<String, String?>()  // push token -> customer id

    private val items = listOf("videos" to "video", "collections" to "collection", "extra_files" to "extra_file").flatMap { (key, entity) ->
        data[key].asJsonArray.map { it.asJsonObject.deepCopy().apply { addProperty("entity", entity) } }
    }.associateBy { it["id"].asLong }
    private val products = data["products"].asJsonArray.map { it.asJsonObject }
    private val subscriptionIds = products.filter { it["is_subscription"].asBoolean }.map { it["id"].asLong }
    private val tokenLifetime = data["token_lifetime_seconds"].asLong

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) { handle(request) }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trim('/').split('/')
        val method = request.method!!
        val body = request.body.readUtf8()
        val params = params(request.getHeader("Content-Type").orEmpty(), body)
        val route = path.drop(1)
        if (path[0] == "stand-in") return standIn("$method ${route.firstOrNull()}", params)
        if (path[0] != "api" || route.isEmpty()) return error(404, "not_found")
        // A bearer token, when sent, must be valid on every call.
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val caller = bearer?.let { tokens[it]?.takeIf { token -> token.expiresAt > now() } }
        if (bearer != null && caller == null) return error(401, "invalid_token")
        return when (route.joinToString("/")) {
            "customers" -> createCustomer(params)
            "customers/billing" -> runCatching { JsonParser.parseString(body).asJsonObject["receipt"].asJsonObject["purchase_token"].asString }
                .getOrNull()?.let { receipts[it] }
                ?.let { json(200, mapOf("customer" to customerJson(it), "oauth_token" to issueToken(it))) } ?: error(404, "not_found")
            "oauth/token" -> token(params)
            "oauth/device" -> newDeviceCode()
            "oauth/revoke" -> { params["token"]?.let(tokens::remove); ok() }
            // Always 405 (no direct sign-in here): with the magic link for a known customer.
            "auth/link" -> customer(params)?.let { customer ->
                val id = UUID.randomUUID().toString().also { magicLinks[it] = customer }
                json(405, mapOf("result" to mapOf("type" to "magic_link", "status_url" to url("/api/auth/link/$id/status"))))
            } ?: error(405, "unknown_email")
            "me/devices" -> { params["token"]?.let { pushTokens[it] = caller?.customer?.id }; ok() }
            else -> when {
                // 202 until the link is opened, then the token (once).
                route[0] == "auth" && route.getOrNull(3) == "status" -> magicLinks[route[2]]?.let {
                    if (openedLinks.remove(route[2])) json(200, issueToken(magicLinks.remove(route[2])!!)) else MockResponse().setResponseCode(202)
                } ?: error(404, "not_found")
                route[0] != "me" -> catalog(route, request.requestUrl!!::queryParameter)
                caller == null -> error(401, "invalid_token")
                else -> me(method, route.drop(1), params, caller)
            }
        }
    }

    private fun now() = System.currentTimeMillis()

    /** Form fields or the top-level fields of a JSON body, as strings. */
    private fun params(contentType: String, body: String): Map<String, String> = when {
        body.isBlank() -> emptyMap()
        "json" in contentType -> JsonParser.parseString(body).asJsonObject.entrySet()
            .filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        else -> body.split('&').map { it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
            .associate { it[0] to it.getOrElse(1) { "" } }
    }

    private fun customer(params: Map<String, String>, key: String = "email") = customers[params[key].orEmpty().trim().lowercase()]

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

    private fun token(params: Map<String, String>): MockResponse {
        val customer = when (params["grant_type"]) {
            "password" -> customer(params, "username")?.takeIf { it.password == params["password"] }
            "authorization_code" -> ssoCodes.remove(params["code"])
            "refresh_token" -> tokens.values.firstOrNull { it.refresh == params["refresh_token"] }?.let { tokens.remove(it.access)?.customer }
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = deviceCodes[params["device_code"]] ?: return error(400, "invalid_grant")
                // "Pending" a while after expiry: the app times the code itself and then asks for a new one.
                code.customer?.also { deviceCodes.remove(params["device_code"]) }
                    ?: return error(400, if (code.pollingEndsAt > now()) "authorization_pending" else "expired_token")
            }
            else -> return error(400, "unsupported_grant_type")
        }
        return customer?.let { json(200, issueToken(it)) } ?: error(401, "invalid_grant")
    }

    private fun newDeviceCode(): MockResponse {
        val settings = System.getProperty("vhx.standin.device_code")?.let { JsonParser.parseString(it).asJsonObject } ?: data["device_code"].asJsonObject
        val deviceCode = UUID.randomUUID().toString()
        val userCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val expiresAt = now() + settings["expires_in"].asLong * 1000
        deviceCodes.values.removeAll { it.pollingEndsAt < now() }
        deviceCodes[deviceCode] = DeviceCode(userCode, expiresAt, expiresAt + 2000 * settings["interval"].asLong)
        return json(200, settings.deepCopy().apply {
            addProperty("device_code", deviceCode)
            addProperty("user_code", userCode)
            addProperty("verification_uri", url("/stand-in/activate"))
        })
    }

    private fun customerJson(customer: Customer) = mapOf(
        "id" to customer.id, "email" to customer.email, "name" to customer.name, "marketing_opt_in" to customer.marketingOptIn,
        "permissions" to mapOf(
            "is_subscriber" to customer.products.any { it in subscriptionIds },
            "unlocked_product_ids" to customer.products,
            "subscription_source" to customer.source,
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
            "purchases" -> json(200, mapOf("purchases" to customer.products.map { id -> mapOf("product" to products.first { it["id"].asLong == id }) }))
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
            item == null || route[0] != item["entity"].asString + "s" -> error(404, "not_found")
            route.size == 2 -> json(200, itemJson(item))
            route[2] == "items" -> page(children(item), query("page")?.toIntOrNull() ?: 1, query("per_page")?.toIntOrNull(), query("sort"))
            route[2] != "sections" -> error(404, "not_found")
            route.size == 3 -> json(200, mapOf("sections" to children(item).filter { it["entity"].asString == "collection" }.map(::itemJson)))
            else -> children(item).firstOrNull { it["id"].asString == route[3] }
                ?.let { json(200, mapOf("id" to it["id"], "title" to it["title"])) } ?: error(404, "not_found")
        }
    }

    private fun standIn(action: String, params: Map<String, String>): MockResponse {
        val customer = customer(params)
        return when (action) {
            "GET speedtest" -> MockResponse().setBody(Buffer().write(ByteArray(2 shl 20)))
            "GET activate" -> MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<form method=post>Code <input name=user_code> E-mail <input name=email> <button>Activate</button></form>")
            "POST activate" -> deviceCodes.values.firstOrNull { it.userCode == params["user_code"]?.trim()?.uppercase() && it.expiresAt > now() }
                ?.takeIf { customer != null }?.let { it.customer = customer; ok() } ?: error(404, "unknown_code_or_customer")
            "POST activate-link" -> magicLinks.filterValues { it == customer }.keys
                .let { if (it.isEmpty()) error(404, "no_pending_link") else { openedLinks += it; ok() } }
            "POST sso" -> customer?.let { json(200, mapOf("code" to UUID.randomUUID().toString().also { ssoCodes[it] = customer })) }
                ?: error(404, "not_found")
            "POST receipts" -> {
                val productId = params["product_id"]?.toLongOrNull()?.takeIf { id -> products.any { it["id"].asLong == id } }
                val purchaseToken = params["purchase_token"]
                if (customer == null || productId == null || purchaseToken == null) return error(400, "invalid_receipt")
                receipts[purchaseToken] = customer
                customer.products += productId
                if (productId in subscriptionIds) customer.source = params["platform"] ?: "android"
                json(201, JsonObject())
            }
            else -> error(404, "not_found")
        }
    }
}
