/*
 * Declares the REST endpoints as Retrofit interfaces, grouped into sign-in and account creation,
 * the signed-in customer's data, device-code sign-in, and the site catalog. Paths are relative to
 * the base URL that RestClient sets, and every call returns an RxJava Single or Completable
 * through the adapter RestClient installs. RestClient's interceptor adds the stored bearer token
 * to each request whose path lacks "/oauth/", so only those endpoints here go out without it.
 * Defaulted grant_type parameters let callers omit the OAuth grant name.
 */
package tv.vhx.api

import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.*
import tv.vhx.api.models.*
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.subscription.Customer
import tv.vhx.api.models.subscription.CustomerWithOAuth

interface AuthApiServices {
    @FormUrlEncoded @POST("customers") fun createCustomer(@Field("email") email: String, @Field("password") password: String?): Completable
    /**
     * OAuth 2.0 password grant: the email is sent as the "username" field.
     */
    @FormUrlEncoded @POST("oauth/token") fun authenticateWithPassword(@Field("username") email: String, @Field("password") password: String, @Field("grant_type") grantType: String = "password"): Single<OAuthToken>
    /**
     * Authorization-code exchange; code_verifier is the PKCE verifier, and any null optional field
     * is left out of the form.
     */
    @FormUrlEncoded @POST("oauth/token") fun fetchSsoOAuthToken(@Field("code") authCode: String, @Field("code_verifier") codeVerifier: String?, @Field("redirect_uri") redirectUrl: String?, @Field("client_id") clientId: String?, @Field("grant_type") grantType: String = "authorization_code"): Single<OAuthToken>
    @FormUrlEncoded @POST("oauth/revoke") fun revokeToken(@Field("token") token: String): Completable
    /** Answers 405, the magic link in the error body. */
    @FormUrlEncoded @POST("auth/link") fun authenticateWithLink(@Field("email") email: String): Single<AuthenticationResponse>
    /** 202 until the link is opened, then the OAuth token. */
    @GET fun checkLinkStatus(@Url statusUrl: String): Single<Response<ResponseBody>>
}

/**
 * Endpoints for the signed-in customer; they rely on the bearer token added by RestClient's
 * interceptor.
 */
interface ApiServices {
    @GET("me") fun me(): Single<Customer>
    /**
     * Request and response bodies are raw, so the caller builds the JSON and parses the answer.
     */
    @PUT("me") fun updateUser(@Body body: RequestBody): Single<ResponseBody>
    @DELETE("me") fun deleteAccount(): Completable
    @PUT("me/settings") fun updateUserSettings(@Body body: RequestBody): Completable
    @POST("me/devices") fun registerPushToken(@Body body: RequestBody): Completable
    /** Revokes every token of the user but the caller's. */
    @POST("me/devices/revoke") fun revokeOtherDevicesToken(): Single<ResponseBody>
    @GET("me/watchlist") fun watchlist(): Single<ItemsPage>
    /**
     * Adding and removing are PUT and DELETE on the same item path.
     */
    @PUT("me/watchlist/{id}") fun addToWatchlist(@Path("id") itemId: Long): Completable
    @DELETE("me/watchlist/{id}") fun removeFromWatchlist(@Path("id") itemId: Long): Completable
    @GET("me/purchases") fun purchases(): Single<List<PurchasedProduct>>
}

interface PublicApiServices {
    @POST("customers/billing") fun findCustomerByBilling(@Body body: RequestBody): Single<CustomerWithOAuth>
    /**
     * First step of the OAuth device authorization grant: asks for a code for the user to enter
     * elsewhere.
     */
    @FormUrlEncoded @POST("oauth/device") fun requestDeviceCode(@Field("client_id") clientId: String): Single<CodeResponse>
    /**
     * Polled with the device code from requestDeviceCode until the server hands out a token.
     */
    @FormUrlEncoded @POST("oauth/token") fun fetchDeviceToken(@Field("device_code") deviceCode: String, @Field("client_id") clientId: String, @Field("grant_type") grantType: String = "urn:ietf:params:oauth:grant-type:device_code"): Single<OAuthToken>
}

/**
 * Catalog endpoints for one site, used through VimeoOTTApiClient.
 */
interface SiteApiServices {
    @GET("videos/{id}") fun video(@Path("id") id: Long): Single<OttVideo>
    @POST("videos/{id}/play") fun play(@Path("id") id: Long): Completable
    @GET("live_events/{id}") fun liveEvent(@Path("id") id: Long): Single<LiveEvent>
    @GET("collections/{id}") fun collection(@Path("id") id: Long): Single<Collection>
    /**
     * A null sort is left out of the query string, so the server applies its own order.
     */
    @GET("collections/{id}/items") fun collectionItems(@Path("id") id: Long, @Query("page") page: Int, @Query("per_page") perPage: Int, @Query("sort") sort: String?): Single<ItemsPage>
    @GET("collections/{id}/sections") fun collectionSections(@Path("id") id: Long): Single<CollectionSections>
    @GET("collections/{id}/sections/{sectionId}") fun collectionSection(@Path("id") id: Long, @Path("sectionId") sectionId: Long): Single<CollectionSection>
    @GET("browse") fun browse(): Single<List<Collection>>
    @GET("search") fun search(@Query("q") query: String): Single<ItemsPage>
    @GET("products") fun products(): Single<List<OTTProduct>>
}
