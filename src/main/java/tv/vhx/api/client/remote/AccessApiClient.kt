package tv.vhx.api.client.remote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import okhttp3.ResponseBody
import tv.vhx.UserSubscriptionInfo
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.UserPermissions

/** What the signed-in user may watch, fetched from the API and shared with the screens. */
object AccessApiClient {

    /** The permissions last fetched; null before the first fetch. */
    @Volatile
    var permissions: UserPermissions? = null
        /**
         * Written only through publish.
         */
        private set

    private val unlockedProductIds = MutableLiveData<List<Long>>()
    private val authenticated = MutableLiveData<Boolean>()
    val unlockedProductIdsLiveData: LiveData<List<Long>> get() = unlockedProductIds
    val authenticatedLiveData: LiveData<Boolean> get() = authenticated

    /** Fetches the signed-in user (storing id, e-mail, name, subscription source); signed out: no permissions, no call. */
    fun updateUserPermissions(): Single<UserPermissions> {
        // The value published for a signed-out user.
        val none = UserPermissions(false, emptyList(), null)
        // fromCallable defers publish until subscription, not until this call.
        if (!VHXApplication.preferences.isLoggedIn) return Single.fromCallable { publish(none, false) }
        return RestClient.apiServices.me().map { customer ->
            VHXApplication.preferences.run {
                userId = customer.id
                userEmail = customer.email
                userName = customer.name
                // Replaced on every fetch. Without permissions the source is null.
                userSubscriptionInfo = UserSubscriptionInfo(customer.permissions?.subscriptionSource)
            }
            // A signed-in user without permissions is still published as authenticated.
            publish(customer.permissions ?: none, true)
        }
    }

    /** Signs the user's other devices out; answers on the main thread. */
    fun revokeOtherDevicesToken(): Single<ResponseBody> =
        RestClient.apiServices.revokeOtherDevicesToken().observeOn(AndroidSchedulers.mainThread())

    /** Set on the main thread by a message of its own (postValue would stay pending for good if its message were dropped). */
    private fun publish(permissions: UserPermissions, isAuthenticated: Boolean) = permissions.also {
        // The field changes at once on the calling thread. The LiveData values follow later on the
        // main thread.
        this.permissions = it
        VHXApplication.uiHandler.post {
            unlockedProductIds.value = it.unlockedProductIds
            authenticated.value = isAuthenticated
        }
    }
}
