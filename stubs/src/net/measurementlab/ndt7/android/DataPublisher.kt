/* Stand-in for the ndt7 Android client's result callback (see NDTTest.kt). */
package net.measurementlab.ndt7.android

import android.util.Log
import net.measurementlab.ndt7.android.models.ClientResponse

interface DataPublisher {
    /** Called once per test, on the test's thread; by default the outcome is logged. */
    fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: NDTTest.TestType) {
        if (error != null) Log.w("NDTTest", "$testType failed", error)
        else Log.d("NDTTest", "$testType finished: $clientResponse")
    }
}
