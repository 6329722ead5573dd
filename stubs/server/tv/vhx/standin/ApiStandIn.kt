/*
 * Stand-in for the app's API server: MockWebServer on a loopback port doing the server's work in
 * memory; catalog and settings in stubs/server/data.json (System property vhx.standin.device_code,
 * JSON, overrides its "device_code"). Besides /api/, the user's steps outside the app:
 *   POST /stand-in/activate {user_code, email}  enters a device code on a second device
 *   POST /stand-in/activate-link {email}         opens the e-mailed magic link
 *   POST /stand-in/sso {email}                   signs in on the site's SSO page; answers {"code"}
 *   POST /stand-in/receipts {email, product_id, purchase_token, platform?}  a store purchase
 *   POST /stand-in/play {email, video_id}        plays on another device of that customer
 *   POST /stand-in/sign-out {email}              signs that customer out on every device
 *   GET  /stand-in/speedtest                     2 MB for the TV speed test
 */
package tv.vhx.standin

import com.google.gson.*
import okhttp3.mockwebserver.*
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID

object ApiStandIn {
    /** Starts the server once per JVM (for every Robolectric sandbox); sets `vhx.api.url`, `vhx.speedtest.url`; returns the API URL. */
    @Synchronized
    fun start(): String {
        System.getProperty("vhx.standin.url")?.let { return it }
        val server = MockWebServer()
        server.dispatcher = StandIn(JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject) { server.url(it).toString() }
        server.start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty("vhx.speedtest.url", server.url("/stand-in/speedtest").toString())
        return server.url("/api/").toString().also { System.setProperty("vhx.api.url", it); System.setProperty("vhx.standin.url", it) }
    }
}

private class StandIn(private val data: JsonObject, private val url: (String) -> String) : Dispatcher() {

    class Customer(val id: String, val email: String, val password: String, var name: String? = null, var optIn: Boolean = false) {
        var source: String? = null
        val products = linkedSetOf<Long>()
        val watchlist = mutableListOf<Long>()
    }

    class Token(val access: String, val refresh: String, val customer: Customer) {
        var playing: Long? = null
    }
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

    private val items = listOf("videos" to "video", "collections" to "collection", "extra_files" to "extra_file").flatMap { (key, entity) ->
        list(key).map { it.deepCopy().apply { addProperty("entity", entity) } }
    }.associateBy { it["id"].asLong }
    private val products = list("products")
    private val subscriptionIds = products.filter { it["is_subscription"].asBoolean }.map { it["id"].asLong }

    private fun list(key: String) = data[key].asJsonArray.map { it.asJsonObject }

    private fun now() = System.currentTimeMillis()

    private fun uuid() = UUID.randomUUID().toString()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) { handle(request) }

    private fun handle(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val (root, route) = requestUrl.encodedPath.trim('/').split('/').let { it[0] to it.drop(1) }
        val method = request.method!!
        val body = request.body.readUtf8()
        // Form fields or the top-level fields of a JSON body, as strings.
        val params = when {
            body.isBlank() -> emptyMap()
            "json" in request.getHeader("Content-Type").orEmpty() -> JsonParser.parseString(body).asJsonObject.entrySet()
                .filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
            else -> body.split('&').map { it.split('=', limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
                .associate { it[0] to it.getOrElse(1) { "" } }
        }
        val customer = customers[(params["email"] ?: params["username"]).orEmpty().trim().lowercase()]
        if (root == "stand-in") return standIn("$method ${route.firstOrNull()}", params, customer)
        if (root != "api" || route.isEmpty()) return notFound()
        // A bearer token, when sent, must be valid on every call.
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val caller = bearer?.let(tokens::get)
        if (bearer != null && caller == null) return error(401, "invalid_token")
        return when (route.joinToString("/")) {
            "customers" -> {
                val email = params["email"].orEmpty().trim().lowercase()
                val password = params["password"].orEmpty()
                when {
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || password.length < 6 -> error(422, "invalid_customer")
                    customer != null -> error(422, "email_taken")
                    else -> { customers[email] = Customer(uuid(), email, password); json(201, JsonObject()) }
                }
            }
            "customers/billing" -> runCatching { JsonParser.parseString(body).asJsonObject["receipt"].asJsonObject["purchase_token"].asString }
                .getOrNull()?.let { receipts[it] }
                ?.let { json(200, mapOf("customer" to customerJson(it), "oauth_token" to issueToken(it))) } ?: notFound()
            "oauth/token" -> token(params, customer)
            "oauth/device" -> newDeviceCode()
            "oauth/revoke" -> { params["token"]?.let(tokens::remove); ok() }
            // Always 405 (no direct sign-in): with the magic link for a known customer.
            "auth/link" -> customer?.let {
                val id = uuid().also { id -> magicLinks[id] = it }
                json(405, mapOf("result" to mapOf("type" to "magic_link", "status_url" to url("/api/auth/link/$id/status"))))
            } ?: error(405, "unknown_email")
            "me/devices" -> ok()  // push registration: no pushes are sent here
            else -> when {
                // 202 until the link is opened, then the token (once).
                route[0] == "auth" && route.getOrNull(3) == "status" -> magicLinks[route[2]]?.let {
                    if (openedLinks.remove(route[2])) json(200, issueToken(magicLinks.remove(route[2])!!)) else MockResponse().setResponseCode(202)
                } ?: notFound()
                route[0] == "videos" && route.getOrNull(2) == "play" -> play(route[1].toLongOrNull(), caller)
                route[0] != "me" -> catalog(route, requestUrl::queryParameter)
                caller == null -> error(401, "invalid_token")
                else -> me(method, route.drop(1), params, caller)
            }
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun ok() = json(200, JsonObject())

    private fun error(code: Int, error: String) = json(code, mapOf("error" to error))

    private fun notFound() = error(404, "not_found")

    private fun issueToken(customer: Customer) = Token(uuid(), uuid(), customer).let {
        tokens[it.access] = it
        mapOf("access_token" to it.access, "refresh_token" to it.refresh)
    }

    private fun token(params: Map<String, String>, user: Customer?): MockResponse {
        val customer = when (params["grant_type"]) {
            "password" -> user?.takeIf { it.password == params["password"] }
            "authorization_code" -> ssoCodes.remove(params["code"])
            "refresh_token" -> tokens.values.firstOrNull { it.refresh == params["refresh_token"] }?.let { tokens.remove(it.access)?.customer }
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                // Past expiresAt this stub keeps answering authorization_pending until
                // pollingEndsAt (with an interval of 5, ten seconds more), whereas the OAuth
                // device grant answers expired_token once the device code has expired.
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
        val deviceCode = uuid()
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

    /**
     * A device (token) starts [id]: 401 without a token, 403 no_access when its customer has none of the video's products;
     * with data.json's "concurrent_streams" other devices of its customer playing, 403 concurrent_view.
     */
    private fun play(id: Long?, caller: Token?): MockResponse {
        val video = items[id]?.takeIf { it["entity"].asString == "video" } ?: return notFound()
        if (caller == null) return error(401, "invalid_token")
        val productIds = video["product_ids"]?.asJsonArray?.map { it.asLong }.orEmpty()
        if (productIds.isNotEmpty() && productIds.none { it in caller.customer.products }) return error(403, "no_access")
        val others = tokens.values.count { it.customer == caller.customer && it != caller && it.playing != null }
        if (others >= data["concurrent_streams"].asInt) return json(403, mapOf("error" to "concurrent_view", "device_count" to others))
        caller.playing = id
        return ok()
    }

    private fun customerJson(customer: Customer) = customer.run {
        mapOf("id" to id, "email" to email, "name" to name, "marketing_opt_in" to optIn, "permissions" to mapOf(
            "is_subscriber" to products.any { it in subscriptionIds }, "unlocked_product_ids" to products, "subscription_source" to source))
    }

    private fun me(method: String, route: List<String>, params: Map<String, String>, caller: Token): MockResponse {
        val customer = caller.customer
        when (route.firstOrNull()) {
            null, "settings" -> if (method == "DELETE") {
                customers.remove(customer.email)
                tokens.values.removeAll { it.customer == customer }
                receipts.values.removeAll { it == customer }
            } else {
                params["name"]?.let { customer.name = it }
                params["marketing_opt_in"]?.let { customer.optIn = it.toBoolean() }
                return json(200, customerJson(customer))
            }
            "devices" -> tokens.values.removeAll { it.customer == customer && it != caller }  // revoke: all but the caller's token
            "watchlist" -> {
                val id = route.getOrNull(1)?.toLongOrNull() ?: return page(customer.watchlist.mapNotNull { items[it] })
                if (id !in items) return notFound()
                customer.watchlist.remove(id)
                if (method == "PUT") customer.watchlist.add(id)
            }
            "purchases" -> return json(200, customer.products.map { id -> mapOf("product" to products.first { it["id"].asLong == id }) })
            else -> return notFound()
        }
        return ok()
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
        return json(200, mapOf("items" to sorted.drop((page - 1) * size).take(size).map(::itemJson), "total" to sorted.size))
    }

    private fun catalog(route: List<String>, query: (String) -> String?): MockResponse {
        val item = route.getOrNull(1)?.toLongOrNull()?.let { items[it] }
        return when {
            route == listOf("browse") -> json(200, data["browse"].asJsonArray.mapNotNull { items[it.asLong] }.map(::itemJson))
            route == listOf("products") -> json(200, products)
            route == listOf("search") -> query("q").orEmpty().trim().lowercase().let { q ->
                page(items.values.filter { q.isNotEmpty() && q in "${it["title"]} ${it["description"]} ${it["metadata"] ?: ""}".lowercase() })
            }
            route[0] == "live_events" && route.size == 2 -> list("live_events").firstOrNull { it["id"].asString == route[1] }
                ?.let { json(200, mapOf("id" to it["id"], "title" to it["title"], "latest_video" to items[it["latest_video_id"].asLong]?.let(::itemJson))) }
                ?: notFound()
            item == null || route[0] != item["entity"].asString + "s" -> notFound()
            route.size == 2 -> json(200, itemJson(item))
            route[2] == "items" -> page(children(item), query("page")?.toIntOrNull() ?: 1, query("per_page")?.toIntOrNull(), query("sort"))
            route[2] != "sections" -> notFound()
            route.size == 3 -> json(200, mapOf("sections" to children(item).filter { it["entity"].asString == "collection" }.map(::itemJson)))
            else -> children(item).firstOrNull { it["id"].asString == route[3] }
                ?.let { json(200, mapOf("id" to it["id"], "title" to it["title"])) } ?: notFound()
        }
    }

    private fun standIn(action: String, params: Map<String, String>, customer: Customer?): MockResponse = when (action) {
        "GET speedtest" -> MockResponse().setBody(Buffer().write(ByteArray(2 shl 20)))
        "POST activate" -> deviceCodes.values.firstOrNull { it.userCode == params["user_code"]?.trim()?.uppercase() && it.expiresAt > now() }
            ?.takeIf { customer != null }?.let { it.customer = customer; ok() } ?: error(404, "unknown_code_or_customer")
        "POST activate-link" -> magicLinks.filterValues { it == customer }.keys
            .let { if (it.isEmpty()) error(404, "no_pending_link") else { openedLinks += it; ok() } }
        "POST play" -> customer?.let { play(params["video_id"]?.toLongOrNull(), tokens.getValue(issueToken(it).getValue("access_token"))) } ?: notFound()
        "POST sign-out" -> customer?.let { tokens.values.removeAll { token -> token.customer == it }; ok() } ?: notFound()
        "POST sso" -> customer?.let { json(200, mapOf("code" to uuid().also { code -> ssoCodes[code] = it })) } ?: notFound()
        "POST receipts" -> {
            val productId = params["product_id"]?.toLongOrNull()?.takeIf { id -> products.any { it["id"].asLong == id } }
            val purchaseToken = params["purchase_token"]
            if (customer == null || productId == null || purchaseToken == null) error(400, "invalid_receipt") else {
                receipts[purchaseToken] = customer
                customer.products += productId
                if (productId in subscriptionIds) customer.source = params["platform"] ?: "android"
                json(201, JsonObject())
            }
        }
        else -> notFound()
    }
}
