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
        private set

    private val unlockedProductIds = MutableLiveData<List<Long>>()
    private val authenticated = MutableLiveData<Boolean>()

    val unlockedProductIdsLiveData: LiveData<List<Long>> get() = unlockedProductIds

    /** True while a signed-in user's permissions are known; false once signed out. */
    val authenticatedLiveData: LiveData<Boolean> get() = authenticated

    /**
     * Fetches the signed-in user and their permissions, storing the user's id, e-mail, name and
     * subscription source. Signed out, the user has no permissions and no call is made.
     */
    fun updateUserPermissions(): Single<UserPermissions> {
        if (!VHXApplication.preferences.isLoggedIn) {
            return Single.fromCallable { publish(UserPermissions(false, emptyList(), null), false) }
        }
        return RestClient.apiServices.me().map { customer ->
            val preferences = VHXApplication.preferences
            preferences.userId = customer.id
            preferences.userEmail = customer.email
            preferences.userName = customer.name
            val permissions = customer.permissions ?: UserPermissions(false, emptyList(), null)
            preferences.userSubscriptionInfo = UserSubscriptionInfo(permissions.subscriptionSource)
            publish(permissions, true)
        }
    }

    /** Signs the user's other devices out (only this device's token stays valid); answers on the main thread. */
    fun revokeOtherDevicesToken(): Single<ResponseBody> =
        RestClient.apiServices.revokeOtherDevicesToken().observeOn(AndroidSchedulers.mainThread())

    private fun publish(permissions: UserPermissions, isAuthenticated: Boolean): UserPermissions {
        this.permissions = permissions
        unlockedProductIds.postValue(permissions.unlockedProductIds)
        authenticated.postValue(isAuthenticated)
        return permissions
    }
}
