/*
 * Request and response shapes for accounts: sign-in credentials, sign-up settings, receipt
 * association and the customer answer with its permissions and optional token. Outgoing bodies all
 * pass through toJsonRequestBody.
 */
package tv.vhx.api.models.subscription

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.api.models.UserPermissions
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData

/**
 * Turns any object into an application/json body with a new Gson each call, so the SerializedName
 * keys, such as marketing_opt_in, are the names sent.
 */
internal fun Any.toJsonRequestBody(): RequestBody = Gson().toJson(this).toRequestBody("application/json".toMediaType())

data class UserAuthentication(val email: String, val password: String?)

/** Settings chosen at sign-up, applied once the new user first signs in. */
data class NewUserSettings(@SerializedName("marketing_opt_in") val marketingOptIn: Boolean = false) {
    fun toRequestBody(): RequestBody = toJsonRequestBody()
}

/** A store receipt sent to find the customer who owns it. */
class ReceiptAssociationBody(
    @SerializedName("product_id") val productId: Long,
    @SerializedName("receipt") val receiptData: ReceiptData,
    val email: String?,
    @SerializedName("customer_id") val customerId: String?,
) {
    fun toRequestBody(): RequestBody = toJsonRequestBody()
}

class Customer(val id: String?, val email: String?, val name: String?, val permissions: UserPermissions?)

class CustomerWithOAuth(val customer: Customer?, @SerializedName("oauth_token") val oAuthToken: OAuthToken?)

object Password {
    /**
     * Only length counts: "abcdef" passes with 6 characters and "abcde" fails, whatever the
     * characters are.
     */
    fun isValidPassword(password: String): Boolean = password.length >= 6
}
