package tv.vhx.extension

import com.google.gson.JsonParser
import retrofit2.HttpException

/**
 * Status codes that may carry a pending answer. Any other code returns false without reading the
 * body.
 */
private val AUTH_PENDING_CODES = setOf(400, 401, 403, 428)

/**
 * True when the server answered a device-code token request with "authorization_pending" (the
 * user has not entered the code yet). Reads the error body, so call it once per exception.
 */
fun Throwable.isAuthPending(): Boolean {
    if (this !is HttpException || code() !in AUTH_PENDING_CODES) return false
    // No error body means false.
    val body = response()?.errorBody()?.string() ?: return false
    // Malformed JSON, a non-object, or a non-primitive "error" gives false instead of throwing.
    return try {
        val json = JsonParser.parseString(body)
        json.isJsonObject && json.asJsonObject.get("error")?.takeIf { it.isJsonPrimitive }?.asString == "authorization_pending"
    } catch (e: Exception) {
        false
    }
}
