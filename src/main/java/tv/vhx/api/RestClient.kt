package tv.vhx.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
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
import java.util.concurrent.TimeUnit

/**
 * The HTTP side of the app: Retrofit services on [Branded.apiBaseUrl], built on first use. Every
 * request carries the stored bearer token; a 401 refreshes the token once (refresh_token grant)
 * and replays the request. A refresh token the server rejects is replaced by [INVALID_TOKEN] in
 * the stored token and the server's error is posted to [invalidRefreshTokenLiveData].
 */
object RestClient {

    const val INVALID_TOKEN = "invalid_token"

    private val invalidRefreshToken = MutableLiveData<String>()

    /** Emits the server's error ("invalid_token") when the stored refresh token was refused. */
    val invalidRefreshTokenLiveData: LiveData<String> get() = invalidRefreshToken

    /** Gson for API payloads: a plain [Item] is read as the subtype its "entity" field names. */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Item::class.java, JsonDeserializer { json, _, context ->
            val type = when (val entity = json.asJsonObject.get("entity")?.asString) {
                "video" -> OttVideo::class.java
                "collection" -> Collection::class.java
                "extra_file" -> ExtraFile::class.java
                else -> throw IllegalArgumentException("Unknown item entity: $entity")
            }
            context.deserialize<Item>(json, type)
        })
        .create()

    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit: Retrofit by lazy {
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

    /** Asks for a magic link; the server answers 405 with the link (see AuthViewModel). */
    fun authenticateWithLink(email: String): Single<AuthenticationResponse.Result> =
        authApiServices.authenticateWithLink(email).map { response ->
            response.result ?: throw IllegalStateException("Authentication response without a result")
        }

    fun checkLinkStatus(statusUrl: String): Single<retrofit2.Response<ResponseBody>> =
        authApiServices.checkLinkStatus(statusUrl)

    /** Sends this device's push registration token, tied to the signed-in user if any. */
    fun registerPushToken(token: String): Completable =
        apiServices.registerPushToken(mapOf("token" to token).toJsonRequestBody())

    private fun authorize(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = VHXApplication.preferences.privateOAuthToken
        // The OAuth endpoints authenticate by their form fields, not by the bearer token.
        if (token?.accessToken == null || request.url.encodedPath.contains("/oauth/")) {
            return chain.proceed(request)
        }
        val response = chain.proceed(request.withBearer(token.accessToken))
        if (response.code != 401) return response
        val refreshed = refresh(token) ?: return response
        response.close()
        return chain.proceed(request.withBearer(refreshed.accessToken))
    }

    private fun Request.withBearer(accessToken: String?): Request =
        newBuilder().header("Authorization", "Bearer $accessToken").build()

    /** Returns the new token, or null when there is none to use. */
    @Synchronized
    private fun refresh(expired: OAuthToken): OAuthToken? {
        val current = VHXApplication.preferences.privateOAuthToken ?: return null
        // Another request refreshed the token while this one waited.
        if (current.accessToken != expired.accessToken) return current
        val refreshToken = current.refreshToken?.takeIf { it != INVALID_TOKEN } ?: return null
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("client_id", Branded.oauthClientId)
            .build()
        val url = Branded.apiBaseUrl.toHttpUrl().resolve("oauth/token") ?: return null
        baseClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                return gson.fromJson(text, OAuthToken::class.java)
                    .also { VHXApplication.preferences.privateOAuthToken = it }
            }
            if (response.code == 400 || response.code == 401) {
                val error = runCatching {
                    JsonParser.parseString(text).asJsonObject.get("error").asString
                }.getOrDefault(INVALID_TOKEN)
                VHXApplication.preferences.privateOAuthToken = current.copy(refreshToken = INVALID_TOKEN)
                invalidRefreshToken.postValue(error)
            }
            return null
        }
    }
}
