package tv.vhx.controllers

import com.vimeo.player.ott.models.Item
import io.reactivex.Completable
import okhttp3.ResponseBody
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.models.subscription.toJsonRequestBody

/** The signed-in user: subscription state (from [AccessApiClient.permissions]), name, sign-out and "My List". */
object UserController {

    /**
     * One list for the whole app; signOut empties it.
     */
    private val myListManager = MyListManager()

    /**
     * False until permissions have been fetched.
     */
    val isSubscriber: Boolean get() = AccessApiClient.permissions?.isSubscriber == true

    /** No subscription now or before (no subscription source known). */
    val neverSubscribed: Boolean get() = !isSubscriber && AccessApiClient.permissions?.subscriptionSource == null

    fun isAuthenticated(): Boolean = VHXApplication.preferences.isLoggedIn

    /**
     * Stricter than isSubscriber, which may be true with no known subscription source.
     */
    fun isPaidSubscriber(): Boolean = isSubscriber && AccessApiClient.permissions?.subscriptionSource != null

    fun withMyListManager(block: MyListManager.() -> Unit) = myListManager.block()

    /** [callback] gets the server's answer or the error on the main thread. */
    fun updateUserName(name: String, callback: LegacyCallback<ResponseBody>) {
        // Both outcomes are posted to the UI handler, so the callback never runs on the network
        // thread.
        RestClient.apiServices.updateUser(mapOf("name" to name).toJsonRequestBody()).subscribe(
            { body -> VHXApplication.uiHandler.post { callback.onResult(null, body) } },
            { error -> VHXApplication.uiHandler.post { callback.onResult(error, null) } })
    }

    /** Deletes the account on the server; the local sign-out is the caller's. */
    fun deleteAccount(): Completable = RestClient.apiServices.deleteAccount()

    /** Revokes this device's token on the server (best effort) and forgets the user locally. */
    fun signOut() {
        // The token is read before the local sign-out below forgets the user.
        VHXApplication.preferences.privateOAuthToken?.accessToken?.let {
            // Failures are swallowed and nobody waits, so sign-out goes ahead offline.
            RestClient.authApiServices.revokeToken(it).onErrorComplete().subscribe()
        }
        VHXApplication.signOut()
        // Emptied right away so nothing of the old user shows.
        myListManager.items = emptyList()
        // Refetches permissions for the signed-out state; errors are ignored.
        AccessApiClient.updateUserPermissions().ignoreElement().onErrorComplete().subscribe()
    }

    class MyListManager internal constructor() {
        /**
         * Volatile because it is replaced whole from Rx callbacks and read on the main thread.
         */
        @Volatile
        var items: List<Item> = emptyList()
            internal set

        /** A signed-out user has an empty list. */
        fun refresh(): Completable {
            if (!VHXApplication.preferences.isLoggedIn) return Completable.fromAction { items = emptyList() }
            // Replaces the whole list with the server's.
            return RestClient.apiServices.watchlist().doOnSuccess { items = it.items }.ignoreElement()
        }

        /**
         * Added locally only after the server confirms.
         */
        fun add(item: Item): Completable = RestClient.apiServices.addToWatchlist(item.id).doOnComplete { items = items + item }

        /**
         * Removes by id, so every entry with that id goes.
         */
        fun remove(item: Item): Completable =
            RestClient.apiServices.removeFromWatchlist(item.id).doOnComplete { items = items.filter { it.id != item.id } }
    }
}
