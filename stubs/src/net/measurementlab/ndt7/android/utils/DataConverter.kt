/* Stand-in for the ndt7 Android client's unit helper (see NDTTest.kt). */
package net.measurementlab.ndt7.android.utils

import java.util.Locale
import net.measurementlab.ndt7.android.models.ClientResponse

object DataConverter {
    /** Speed in megabits per second with two decimals, e.g. "12.34" (bits per microsecond = Mbit/s). */
    fun convertToMbps(clientResponse: ClientResponse): String {
        val mbps = clientResponse.numBytes * 8.0 / clientResponse.elapsedTime.coerceAtLeast(1)
        return String.format(Locale.US, "%.2f", mbps)
    }
}
