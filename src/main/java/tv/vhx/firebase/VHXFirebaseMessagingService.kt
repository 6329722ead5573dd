/* Stand-in for the push-messaging SDK's service: receives nothing; the device id stands in for its token. */
package tv.vhx.firebase

import android.app.Service
import android.content.Intent
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient

class VHXFirebaseMessagingService : Service() {

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?) = null

    companion object {
        fun sendRegistrationTokenToBackend() {
            // The device id is what gets registered as the push token. Success is ignored and
            // errors are only logged.
            RestClient.registerPushToken(VHXApplication.preferences.deviceId)
                .subscribeOn(Schedulers.io())
                .subscribe({}, AnalyticsClient::logException)
        }
    }
}
