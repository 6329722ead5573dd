/*
 * Tests of AuthViewModel's sign-up and sign-in paths against the server that ApiStandIn.start()
 * runs. Most tests check both the returned value and its side effect on prefs.privateOAuthToken,
 * then confirm the session by asking me() who is signed in. Rx Singles are subscribed with test()
 * and settled until terminated in outcome(); value() and error() then require exactly one value or
 * one error. http() calls the server directly over OkHttp, both to check a profile with a token
 * and to act on the server outside the view model (activating links, registering receipts, issuing
 * SSO codes) under paths relative to the API URL.
 */
package tv.vhx.ui.access

import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.AuthenticationResponse.Result
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.ReceiptData
import tv.vhx.settle
import tv.vhx.standin.ApiStandIn
import tv.vhx.util.ExceptionWithCode

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {

    private val pw = "secret1"
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own view
     * model.
     */
    private val vm = AuthViewModel()
    private val prefs get() = VHXApplication.preferences
    private lateinit var api: HttpUrl

    @Before
    fun start() {
        // start() returns the base URL string; it is parsed once, and http() resolves paths
        // against it.
        api = ApiStandIn.start().toHttpUrl()
    }

    private fun newEmail() = "a${System.nanoTime()}@x.tv"

    /**
     * The default argument makes a new email per call; creation blocks until done, and the email
     * is returned.
     */
    private fun account(email: String = newEmail()) = email.also { RestClient.authApiServices.createCustomer(it, pw).blockingAwait() }

    /** The body of a stand-in call (a JSON POST when [fields] are given), null on failure. */
    private fun http(path: String, vararg fields: Pair<String, Any>, token: String? = null): String? {
        // A path starting with "../" resolves against the parent of the API path; the !! fails if
        // the path cannot be resolved.
        val request = Request.Builder().url(api.resolve(path)!!)
        // Values are typed Any so Gson writes numbers as JSON numbers, e.g. product_id 1 and not
        // "1".
        if (fields.isNotEmpty()) request.post(Gson().toJson(mapOf(*fields)).toRequestBody("application/json".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        // Returns the body only for a 2xx reply and null otherwise; use closes the response.
        return OkHttpClient().newCall(request.build()).execute().use { r -> r.body!!.string().takeIf { r.isSuccessful } }
    }

    /**
     * test() subscribes at once; settle runs up to its bound of 400 until the observer ends in
     * either value or error.
     */
    private fun <T : Any> Single<T>.outcome() = test().also { o -> settle(400) { o.isTerminated } }

    /**
     * Fails if the Single errored or gave anything other than exactly one value.
     */
    private fun <T : Any> Single<T>.value(): T = outcome().assertNoErrors().values().single()

    /**
     * Fails unless exactly one error was recorded.
     */
    private fun <T : Any> Single<T>.error(): Throwable = outcome().errors().single()

    /**
     * me() runs with the session currently stored, so it reports who is signed in.
     */
    private fun signedInEmail() = RestClient.apiServices.me().blockingGet().email

    @Test
    fun createdAccountGetsItsSettingsAtFirstLogin() {
        val email = newEmail()
        // toSingleDefault(0) turns the Completable into a Single so value() can wait on it and
        // check for errors.
        vm.createAccount(UserAuthentication(email, pw), NewUserSettings(marketingOptIn = true)).toSingleDefault(0).value()
        val token = vm.authenticate(email, pw).value().extractOAuthToken()
        assertEquals(token, prefs.privateOAuthToken)
        // The opt-in given at sign-up must show in the profile fetched with the first login's
        // token.
        assertTrue("\"marketing_opt_in\":true" in http("me", token = token.accessToken)!!)
    }

    @Test
    fun passwordLoginWithEmailOrStoredEmail() {
        val email = account()
        val first = vm.authenticate(email, pw).value().extractOAuthToken()
        assertEquals(first, prefs.privateOAuthToken)
        prefs.subscriptionEmail = email
        // The password-only overload uses prefs.subscriptionEmail, and a new login yields a token
        // different from the first.
        val second = vm.authenticate(pw).value().extractOAuthToken()
        assertNotEquals(first, second)
        assertEquals(second, prefs.privateOAuthToken)
        assertEquals(email, signedInEmail())
    }

    @Test
    fun magicLinkSignsInOnceOpened() {
        val email = account()
        prefs.subscriptionEmail = email
        val link = vm.requestMagicLink().value() as Result.MagicLink
        assertEquals(link.statusUrl, prefs.statusUrl)
        val wait = vm.waitLinkActivation(link.statusUrl!!, 0).test()
        settle(20)
        // The server answers 202 until the link is opened, so polling has not finished yet.
        assertFalse(wait.isTerminated)  // 202: not yet
        assertNotNull(http("../stand-in/activate-link", "email" to email))
        settle(400) { wait.isTerminated }
        // Once the link is opened, the token the wait emits is also the one stored in prefs.
        assertEquals(wait.values().single(), prefs.privateOAuthToken)
        assertEquals(email, signedInEmail())
    }

    @Test
    fun receiptFindsItsCustomerWhoIsThenSignedIn() {
        val owner = account()
        val purchase = "p${System.nanoTime()}"
        // Registers the purchase token with the server as owned by owner's account.
        assertNotNull(http("../stand-in/receipts", "email" to owner, "product_id" to 1, "purchase_token" to purchase))
        val receipt = ReceiptData("1", purchase, null, false)
        val found = vm.findCustomer(receipt).value()
        assertEquals(owner, found.customer?.email)
        // With no one signed in, findCustomer returns the owner and stores the token it came with.
        assertEquals(found.oAuthToken, prefs.privateOAuthToken)
        // Signed in as someone else: finding keeps that session, signCustomerIn replaces it.
        val other = vm.authenticate(account(), pw).value().extractOAuthToken()
        val again = vm.findCustomer(receipt).value()
        assertEquals(other, prefs.privateOAuthToken)
        assertNotNull(vm.signCustomerIn(again))
        assertEquals(again.oAuthToken, prefs.privateOAuthToken)
        assertEquals(owner, signedInEmail())
    }

    @Test
    fun oauthTokenComesFromStoredThenSsoThenCreatedUser() {
        val stored = OAuthToken("stored", "refresh")
        prefs.privateOAuthToken = stored
        assertEquals(stored, vm.fetchOauthToken().value())
        prefs.privateOAuthToken = null
        val ssoEmail = account()
        val code = JsonParser.parseString(http("../stand-in/sso", "email" to ssoEmail)!!).asJsonObject["code"].asString
        vm.ssoDataLiveData.value = SsoData(code, "verifier")
        val created = newEmail()
        vm.createAccount(UserAuthentication(created, pw), NewUserSettings()).toSingleDefault(0).value()
        assertEquals(vm.fetchOauthToken().value(), prefs.privateOAuthToken)
        assertEquals(ssoEmail, signedInEmail())
        prefs.privateOAuthToken = null
        vm.ssoDataLiveData.value = SsoData(null, null)
        assertEquals(vm.fetchOauthToken().value(), prefs.privateOAuthToken)
        assertEquals(created, signedInEmail())
    }

    @Test
    fun deviceCodeIsPolledAndRenewedAfterExpiry() {
        val email = account()
        val codes = mutableListOf<Pair<String, String>>()
        // The server reads this property; one-second polling and two-second expiry make the first
        // code expire so a second one is issued.
        System.setProperty("vhx.standin.device_code", """{"interval":1,"expires_in":2}""")
        try {
            runBlocking {
                withTimeout(30_000) {
                    vm.authenticateWithCode { uri, code ->
                        codes += uri to code
                        // Only the second code is activated, so the first must run out and be
                        // replaced; withTimeout bounds the wait at 30 seconds.
                        if (codes.size == 2) assertNotNull(http("../stand-in/activate", "user_code" to code, "email" to email))
                    }
                }
            }
        } finally {
            // Cleared in finally so a failure does not leave the short expiry set for other tests.
            System.clearProperty("vhx.standin.device_code")
        }
        assertEquals(2, codes.size)
        assertNotEquals(codes[0].second, codes[1].second)
        // The URI shown to the user ends with the activation path on the server.
        assertTrue(codes[0].first.endsWith("/stand-in/activate"))
        assertEquals(email, signedInEmail())
    }

    @Test
    fun failuresLeaveTheUserSignedOut() {
        val email = account()
        assertEquals(401, (vm.authenticate(email, "wrong-pass").error() as HttpException).code())
        prefs.subscriptionEmail = null
        // With no stored email, both the password-only login and the magic link fail with
        // NullPointerException.
        assertTrue(vm.authenticate(pw).error() is NullPointerException)
        assertTrue(vm.requestMagicLink().error() is NullPointerException)
        prefs.subscriptionEmail = newEmail()  // no account: 405 without a link
        assertEquals(405, (vm.requestMagicLink().error() as HttpException).code())
        // A refused magic link stores no status URL.
        assertNull(prefs.statusUrl)
        // A refused sign-up keeps no credentials to fetch a token with.
        val taken = vm.createAccount(UserAuthentication(email, pw), NewUserSettings()).toSingleDefault(0).error()
        // Signing up an email that already has an account is refused with 422.
        assertEquals(422, (taken as HttpException).code())
        // After the refused sign-up, fetchOauthToken fails with ExceptionWithCode code 6, and no
        // token is stored.
        assertEquals(6, (vm.fetchOauthToken().error() as ExceptionWithCode).code)
        assertNull(prefs.privateOAuthToken)
    }
}
