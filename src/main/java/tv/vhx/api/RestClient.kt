/*
 * Builds a single Retrofit instance over a shared OkHttpClient and hands out the API interfaces
 * lazily. Its Gson reads each JSON Item as the subtype its "entity" field names. Every request
 * passes through authorize, which adds the stored access token; on a 401 it calls the synchronized
 * refresh, which posts a refresh_token grant straight through baseClient, bypassing the
 * interceptor, and stores the new token before the request is replayed once. Calls subscribe on
 * the io scheduler, so this blocking work stays off the main thread.
 */
package tv.vhx.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.subscription.toJsonRequestBody
import tv.vhx.util.Branded

/**
 * Retrofit services on [Branded.apiBaseUrl]. Requests carry the stored bearer token; a 401 refreshes
 * it once and replays the request. A refused refresh token is replaced by "invalid_token" in the
 * stored token and "invalid_token" is posted to [invalidRefreshTokenLiveData].
 */
object RestClient {

    /**
     * Placed in the stored token's refresh field once the server refuses it; refresh checks for it
     * and makes no further attempt.
     */
    private const val INVALID_TOKEN = "invalid_token"

    private val invalidRefreshToken = MutableLiveData<String>()
    val invalidRefreshTokenLiveData: LiveData<String> get() = invalidRefreshToken

    /** A plain [Item] is read as the subtype its "entity" field names. */
    private val gson = GsonBuilder().registerTypeAdapter(Item::class.java, JsonDeserializer { json, _, context ->
        val entity = json.asJsonObject.get("entity")?.asString
        // Example: {"entity":"collection"} is read as Collection; a missing or unknown entity
        // throws, which fails parsing of the whole response.
        val types = mapOf("video" to OttVideo::class.java, "collection" to Collection::class.java, "extra_file" to ExtraFile::class.java)
        // The adapter is registered for Item itself only, so deserializing the concrete subtype
        // uses Gson's normal handling and does not come back here.
        context.deserialize<Item>(json, types[entity] ?: throw IllegalArgumentException("Unknown item entity: $entity"))
    }).create()

    /**
     * Used unchanged by refresh, so the refresh request skips authorize and a 401 from it cannot
     * loop back into another refresh.
     */
    private val baseClient by lazy { OkHttpClient() }

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Branded.apiBaseUrl)
            .client(baseClient.newBuilder().addInterceptor(Interceptor(::authorize)).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
    }

    val authApiServices: AuthApiServices by lazy { retrofit.create(AuthApiServices::class.java) }
    val apiServices: ApiServices by lazy { retrofit.create(ApiServices::class.java) }
    val publicApiServices: PublicApiServices by lazy { retrofit.create(PublicApiServices::class.java) }
    internal val siteApiServices: SiteApiServices by lazy { retrofit.create(SiteApiServices::class.java) }

    /** The server answers 405 with the link (see AuthViewModel.requestMagicLink). */
    fun authenticateWithLink(email: String): Single<AuthenticationResponse.Result> =
        authApiServices.authenticateWithLink(email).map { it.result ?: throw IllegalStateException("No result") }

    fun checkLinkStatus(statusUrl: String): Single<retrofit2.Response<ResponseBody>> = authApiServices.checkLinkStatus(statusUrl)

    fun registerPushToken(token: String): Completable = apiServices.registerPushToken(mapOf("token" to token).toJsonRequestBody())

    private fun authorize(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val token = VHXApplication.preferences.privateOAuthToken
        // The OAuth endpoints authenticate by their form fields.
        if (token?.accessToken == null || "/oauth/" in request.url.encodedPath) return chain.proceed(request)
        val response = chain.proceed(request.withBearer(token.accessToken))
        if (response.code != 401) return response
        // When no new token is available, the original 401 response goes back to the caller.
        val refreshed = refresh(token) ?: return response
        // Closes the first response before the request is sent again.
        response.close()
        // Only one replay: a second 401 is returned as it is.
        return chain.proceed(request.withBearer(refreshed.accessToken))
    }

    private fun Request.withBearer(accessToken: String?) = newBuilder().header("Authorization", "Bearer $accessToken").build()

    /** The new token, or null when there is none. */
    @Synchronized
    private fun refresh(expired: OAuthToken): OAuthToken? {
        // Null when the user signed out while this request waited.
        val current = VHXApplication.preferences.privateOAuthToken ?: return null
        // Another request refreshed the token while this one waited.
        if (current.accessToken != expired.accessToken) return current
        // No refresh token, or one already refused, means no network call, and the original 401
        // stands.
        val refreshToken = current.refreshToken?.takeIf { it != INVALID_TOKEN } ?: return null
        val body = FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken)
            .add("client_id", Branded.oauthClientId).build()
        // Runs synchronously on the interceptor's thread; an IOException from execute fails the
        // original call.
        val request = Request.Builder().url(Branded.apiBaseUrl + "oauth/token").post(body).build()
        // use closes the response on every path out of this block.
        baseClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                return gson.fromJson(response.body!!.charStream(), OAuthToken::class.java)
                    .also { VHXApplication.preferences.privateOAuthToken = it }
            }
            // Only 400 or 401 marks the refresh token as refused; other failures leave it stored
            // so a later 401 can try again.
            if (response.code == 400 || response.code == 401) {
                // Keeps the current access token and replaces only the refresh token, so the next
                // refresh returns null at the INVALID_TOKEN check without a network call.
                VHXApplication.preferences.privateOAuthToken = current.copy(refreshToken = INVALID_TOKEN)
                // postValue, because this runs on a network thread.
                invalidRefreshToken.postValue(INVALID_TOKEN)
            }
            return null
        }
    }
}
