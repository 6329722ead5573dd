/*
 * Runs the app's sign-in flows: account creation, password login, magic-link login, receipt-based
 * customer lookup, SSO code exchange and device-code activation. Each successful flow ends by
 * storing an OAuth token in `VHXApplication.preferences`. Most Rx chains do their network work on
 * the io scheduler and deliver on the main thread. `createAccount` keeps the new credentials and
 * settings. `authenticate` applies those settings when the same email later signs in, and
 * `fetchOauthToken` can use the credentials to log in again. `fetchOauthToken` tries the stored
 * token first, then the SSO code, then the created user, and returns the first that applies.
 */
package tv.vhx.ui.access

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.SocketException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

import retrofit2.HttpException

import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.ReceiptData
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.isAuthPending
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode

class AuthViewModel : ViewModel() {

    companion object {
        const val IMPOSSIBLE_TO_FETCH_TOKEN =
            "User should have either oauth token or email/password at this point"
        /**
         * Milliseconds between magic-link status checks after the first one, which uses the
         * caller's own delay.
         */
        const val MAGIC_LINK_CHECK_INTERVAL = 5000L
    }

    /**
     * Holds the SSO auth code and verifier; `fetchOauthToken` reads its current value at call
     * time.
     */
    val ssoDataLiveData = MutableLiveData<SsoData>()

    /**
     * Both fields are set only after `createAccount` completes. The settings are cleared once they
     * have been applied, but the credentials are kept for `fetchOauthTokenForCreatedUser`.
     */
    private var createdUserSettings: NewUserSettings? = null
    private var createdUserAuth: UserAuthentication? = null

    /**
     * If creation fails, the error is logged and nothing is stored, so a later login applies no
     * sign-up settings.
     */
    fun createAccount(newUserAuth: UserAuthentication, newUserSettings: NewUserSettings): Completable {
        return RestClient.authApiServices
            .createCustomer(newUserAuth.email, newUserAuth.password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                AnalyticsClient.hasCreatedAccount = true
                createdUserAuth = newUserAuth
                createdUserSettings = newUserSettings
            }
            .doOnError { debugLog(getStackTag(), "[ERROR] Create Account: $it") }
    }

    private fun setUserSettings(newUserSettings: NewUserSettings): Completable {
        return RestClient.apiServices
            .updateUserSettings(newUserSettings.toRequestBody())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The flatMap runs on the io scheduler, so the `blockingAwait` below blocks an io thread, not
     * the main thread. The token is saved before the settings request, and a failed settings
     * update is swallowed so the login still succeeds.
     */
    fun authenticate(email: String, password: String): Single<AuthenticationResponse.Result> {
        return RestClient.authApiServices
            .authenticateWithPassword(email, password)
            .flatMap { oauthToken ->
                setOauthToken(oauthToken)
                // Apply the settings chosen at sign-up once the newly created user logs in
                if (email == createdUserAuth?.email) {
                    createdUserSettings?.run {
                        setUserSettings(this)
                            .onErrorComplete()
                            .blockingAwait()
                    }
                    // Cleared even when the update failed, so the settings are applied at most
                    // once.
                    createdUserSettings = null
                }
                Single.just<AuthenticationResponse.Result>(AuthenticationResponse.Result.Authenticated(oauthToken))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext { Single.error(it) }
    }

    /**
     * A missing stored email comes back as an errored Single rather than a thrown exception.
     */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> {
        val email = VHXApplication.preferences.subscriptionEmail
            ?: return Single.error(NullPointerException("email is null"))
        return authenticate(email, password)
    }

    /**
     * Results are delivered on the io scheduler, since this chain has no main-thread `observeOn`.
     */
    fun requestMagicLink(): Single<AuthenticationResponse.Result> {
        val email = VHXApplication.preferences.subscriptionEmail
            ?: return Single.error(NullPointerException("email is null"))
        return RestClient.authenticateWithLink(email)
            .observeOn(Schedulers.io())
            .onErrorResumeNext { error ->
                // A 405 response carries the magic link details in its error body
                val magicLink = (error as? HttpException)
                    ?.takeIf { it.code() == 405 }
                    ?.extractAuthenticationResponse()
                    ?.result as? AuthenticationResponse.Result.MagicLink
                // Only a 405 whose body parses as a `MagicLink` result becomes a success. Its
                // status URL is saved for polling, and every other error passes through unchanged.
                if (magicLink != null) {
                    VHXApplication.preferences.statusUrl = magicLink.statusUrl
                    Single.just<AuthenticationResponse.Result>(magicLink)
                } else {
                    Single.error(error)
                }
            }
    }

    /**
     * Waits `delay` ms and checks the status. A 202, or an empty body, means the link is still
     * pending, so it calls itself again with 5000 ms. For example, `delay` 0 checks at once; a 202
     * leads to a new check 5 s later; a 200 with a body is parsed as the token. `use` closes the
     * body in both cases.
     */
    fun waitLinkActivation(statusUrl: String, delay: Long): Single<OAuthToken> {
        return Single.timer(delay, TimeUnit.MILLISECONDS)
            .flatMap { RestClient.checkLinkStatus(statusUrl) }
            .flatMap { response ->
                response.body()?.use { body ->
                    body.takeUnless { response.code() == 202 }
                        ?.run { Single.just(Gson().fromJson(charStream(), OAuthToken::class.java)) }
                }
                    ?: waitLinkActivation(statusUrl, MAGIC_LINK_CHECK_INTERVAL)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { VHXApplication.preferences.privateOAuthToken = it }
    }

    /**
     * Sends the product id and receipt, leaving the last two body fields null.
     */
    fun findCustomer(receiptData: ReceiptData): Single<CustomerWithOAuth> {
        val body = ReceiptAssociationBody(
            Branded.productId,
            receiptData,
            null,
            null
        ).toRequestBody()
        return RestClient.publicApiServices
            .findCustomerByBilling(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { customerWithOAuth ->
                customerWithOAuth
                    .oAuthToken
                    ?.run { takeUnless { VHXApplication.preferences.isLoggedIn } }
                    ?.run { setOauthToken(this) }
            }
            .onErrorResumeNext { error -> Single.error(error) }
    }

    /**
     * Returns null when the customer has no token, and Unit after storing it otherwise. Any
     * current session is signed out before the new token is saved.
     */
    fun signCustomerIn(customer: CustomerWithOAuth): Unit? {
        return customer.oAuthToken?.run {
            if (VHXApplication.preferences.isLoggedIn) {
                VHXApplication.signOut()
            }
            setOauthToken(this)
        }
    }

    fun fetchOauthToken(): Single<OAuthToken> {
        VHXApplication.preferences.privateOAuthToken?.let { token ->
            return Single.just(token)
        }
        // Yields null when there is no SSO data or no auth code, so the lookup falls through to
        // the created user.
        ssoDataLiveData.value?.let { ssoData ->
            fetchOauthTokenForSsoCode(ssoData)
        }?.let { return it }
        // Yields null when the created user has no password, which leads to
        // `MissingOauthTokenException`.
        createdUserAuth?.let { createdUserAuth ->
            fetchOauthTokenForCreatedUser(createdUserAuth)
        }?.let { return it }
        return Single.error(MissingOauthTokenException())
    }

    private fun fetchOauthTokenForSsoCode(ssoData: SsoData): Single<OAuthToken>? {
        return ssoData
            .takeIf { it.authCode != null }
            ?.run {
                RestClient.authApiServices.fetchSsoOAuthToken(
                    authCode!!,
                    codeVerifier,
                    SsoManager.redirectUrl,
                    Branded.oauthClientId
                )
            }
            ?.doOnSuccess { setOauthToken(it) }
            ?.onErrorResumeNext { Single.error(it) }
            ?.doOnError { debugLog(getStackTag(), "fetchOauthTokenForSsoCode doOnError $it") }
    }

    private fun fetchOauthTokenForCreatedUser(newUser: UserAuthentication): Single<OAuthToken>? {
        return newUser.run {
            // Returning null here lets `fetchOauthToken` move on to its final error.
            val password = this.password ?: return null
            // Goes through `authenticate`, so any pending sign-up settings are applied here too.
            authenticate(email, password)
        }
            .map { it.extractOAuthToken() }
            .doOnSuccess { setOauthToken(it) }
    }

    /**
     * Carries code 6 and the message explaining that no token source was available.
     */
    class MissingOauthTokenException : ExceptionWithCode(
        6,
        IMPOSSIBLE_TO_FETCH_TOKEN
    )

    class OauthTokenFetchFailedException(
        code: Int,
        message: String,
        cause: Exception? = null
    ) : ExceptionWithCode(
        code,
        message,
        cause
    )

    private fun setOauthToken(oAuthToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = oAuthToken
    }

    /**
     * Parses the HTTP error body as an `AuthenticationResponse`; yields null when there is no
     * response or no error body.
     */
    private fun HttpException.extractAuthenticationResponse(): AuthenticationResponse? {
        return response()
            ?.errorBody()
            ?.charStream()
            ?.let { Gson().fromJson(it, AuthenticationResponse::class.java) }
    }

    // Device code flow: shows the code, then polls for the token until it is granted or the code expires
    suspend fun authenticateWithCode(onNewCode: (uri: String, code: String) -> Unit) {
        // Requests a device code, then hands its URI and user code to the caller, using empty
        // strings when either is missing.
        val codeResponse = VimeoOTTApiClient.publicApi.authenticateByCode.await()
        onNewCode(codeResponse.verificationUri ?: "", codeResponse.userCode ?: "")

        val startTimeMilli = System.currentTimeMillis()
        // Absolute expiry time. For example, `expiresInInSecs` 600 with a start time T gives T +
        // 600000 ms.
        val expirationMilli = TimeUnit.SECONDS.toMillis(codeResponse.expiresInInSecs) + startTimeMilli

        // Waits one polling interval before the first token request.
        delay(TimeUnit.SECONDS.toMillis(codeResponse.intervalInSecs))

        while (true) {
            try {
                val token = VimeoOTTApiClient.publicApi.fetchOAuthToken(codeResponse.deviceCode!!).await()
                setOauthToken(token)

                val endTimeMilli = System.currentTimeMillis()
                // Reports how long the user took between seeing the code and the token being
                // granted.
                AnalyticsClient.sendEvent(BigPictureEvent.AppActivated(endTimeMilli - startTimeMilli))
                break
            } catch (exception: Exception) {
                // Only a pending authorization, a socket error or a cancelled HTTP/2 stream leads
                // to another poll; any other exception ends the flow with that error.
                if (!exception.isAuthPending() && exception !is SocketException && !exception.isCanceledStream()) {
                    throw exception
                } else {
                    if (System.currentTimeMillis() >= expirationMilli) {
                        // After expiry, requests a fresh code and starts over, calling `onNewCode`
                        // again, and returns once that call finishes.
                        authenticateWithCode(onNewCode)
                        break
                    }
                    delay(TimeUnit.SECONDS.toMillis(codeResponse.intervalInSecs))
                }
            }
        }
    }

    /**
     * True only for an HTTP/2 stream reset carrying the CANCEL error code.
     */
    private fun Exception.isCanceledStream() = (this as? StreamResetException)?.errorCode == ErrorCode.CANCEL
}
