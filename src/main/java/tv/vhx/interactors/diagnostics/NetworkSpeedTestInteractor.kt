package tv.vhx.interactors.diagnostics

import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.ClientResponse
import okhttp3.OkHttpClient

/**
 * Interacts with the NDT7 diagnostics servers (https://mlab-ns.appspot.com/ndt7#android) in order
 * to evaluate the user's network speed.
 */
class NetworkSpeedTestInteractor(okHttpClient: OkHttpClient) : NDTTest(okHttpClient) {

    /**
     * Left null, results reach only the base class handling.
     */
    var onFinishedCallback: ((ClientResponse?, Throwable?, TestType) -> Unit)? = null

    /**
     * The base handler runs first, then the callback gets the same result, error and test type.
     */
    override fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) {
        // Forwards the test result to the registered callback, if any.
        super.onFinished(clientResponse, error, testType)
        onFinishedCallback?.invoke(clientResponse, error, testType)
    }
}
