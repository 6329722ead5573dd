/*
 * Stand-in for the push-messaging service of the messaging SDK, which is not available here: a
 * plain Service (declared in the manifest, receives nothing) whose companion registers this
 * device's push token with the API. The token is a random UUID made on first use and kept in
 * preferences, where the SDK would hand out its registration token.
 */
package tv.vhx.firebase

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient

class VHXFirebaseMessagingService : Service() {

    /** Not bindable. */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val PREFERENCES = "push_messaging"
        private const val TOKEN = "registration_token"

        /** This device's registration token, made and stored on first use. */
        private val registrationToken: String
            get() {
                val preferences = VHXApplication.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                return preferences.getString(TOKEN, null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString(TOKEN, it).apply() }
            }

        /** Sends the registration token to the API so the backend can push to this device. */
        fun sendRegistrationTokenToBackend() {
            RestClient.registerPushToken(registrationToken)
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { AnalyticsClient.logException(it) })
        }
    }
}
