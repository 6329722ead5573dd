package tv.vhx.controllers

import com.vimeo.player.ott.models.Item
import io.reactivex.Completable
import okhttp3.ResponseBody
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.models.subscription.toJsonRequestBody

/** The signed-in user: subscription state, display name, sign-out and their list ("My List"). */
object UserController {

    private val myListManager = MyListManager()

    /** Subscription state from the permissions last fetched by [AccessApiClient]. */
    val isSubscriber: Boolean
        get() = AccessApiClient.permissions?.isSubscriber == true

    /** True when the user has no subscription, now or before (no subscription source known). */
    val neverSubscribed: Boolean
        get() = !isSubscriber && AccessApiClient.permissions?.subscriptionSource == null

    fun isAuthenticated(): Boolean = VHXApplication.preferences.isLoggedIn

    /** A subscriber who paid on some platform (the subscription's source is known). */
    fun isPaidSubscriber(): Boolean = isSubscriber && AccessApiClient.permissions?.subscriptionSource != null

    fun withMyListManager(block: MyListManager.() -> Unit) = myListManager.block()

    /** Sends the new display name; [callback] gets the server's answer or the error. */
    fun updateUserName(name: String, callback: LegacyCallback<ResponseBody>) {
        RestClient.apiServices.updateUser(mapOf("name" to name).toJsonRequestBody())
            .subscribe(
                { body -> VHXApplication.uiHandler.post { callback.onResult(null, body) } },
                { error -> VHXApplication.uiHandler.post { callback.onResult(error, null) } }
            )
    }

    /** Deletes the signed-in user's account on the server; the local sign-out is the caller's. */
    fun deleteAccount(): Completable = RestClient.apiServices.deleteAccount()

    /** Revokes this device's token on the server (best effort) and forgets the user locally. */
    fun signOut() {
        VHXApplication.preferences.privateOAuthToken?.accessToken?.let { token ->
            RestClient.authApiServices.revokeToken(token).onErrorComplete().subscribe()
        }
        VHXApplication.signOut()
        myListManager.clear()
        AccessApiClient.updateUserPermissions().ignoreElement().onErrorComplete().subscribe()
    }

    /** The user's list of saved items, kept in step with the server. */
    class MyListManager internal constructor() {
        @Volatile
        var items: List<Item> = emptyList()
            private set

        /** Reloads the list; a signed-out user has an empty list. */
        fun refresh(): Completable {
            if (!VHXApplication.preferences.isLoggedIn) return Completable.fromAction { clear() }
            return RestClient.apiServices.watchlist().doOnSuccess { items = it.items }.ignoreElement()
        }

        fun add(item: Item): Completable =
            RestClient.apiServices.addToWatchlist(item.id).doOnComplete { items = items + item }

        fun remove(item: Item): Completable =
            RestClient.apiServices.removeFromWatchlist(item.id).doOnComplete { items = items.filter { it.id != item.id } }

        internal fun clear() {
            items = emptyList()
        }
    }
}
