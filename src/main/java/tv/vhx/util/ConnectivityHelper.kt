/*
 * Reports whether the device currently has a connected network, using the system connectivity
 * service.
 */
package tv.vhx.util

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {

    /** True when a network is connected. */
    @Suppress("DEPRECATION")
    val hasNetworkAccess: Boolean
        get() {
            val manager = VHXApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // False when the service or the active network is missing.
            return manager?.activeNetworkInfo?.isConnected == true
        }
}
