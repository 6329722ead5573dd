/*
 * Gathers device playback capabilities and runs a network download speed test for a TV diagnostics
 * screen, publishing each result through its own StateFlow. updateDiagnosticsInfoStateFlow builds
 * a DiagnosticsInfo snapshot from CodecHelper delivery parameters, app preferences and a Widevine
 * probe. startDownloadSpeedTest makes a new interactor with its own OkHttp client and shows a
 * calculating message. The interactor's finish callback later replaces that message with either a
 * formatted Mbps string or a connection error message. The two flows are independent, and the two
 * public calls may be made in either order.
 */
package tv.vhx.tv.home.settings

import android.media.MediaDrm
import android.os.Build
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.C
import com.vimeo.player.core.CodecHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.utils.DataConverter
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.interactors.diagnostics.NetworkSpeedTestInteractor

class TVDiagnosticsViewModel : ViewModel() {

    /**
     * Pairs each codec with its MIME type string.
     */
    enum class VideoCodecFormat(val value: String) {
        HEVC("video/hevc"),
        MPEG4("video/mpeg4"),
        AVC("video/avc");

        companion object {
            /**
             * Scans the entries in declaration order and matches the MIME string exactly, so
             * "video/avc" gives AVC, while an unlisted or differently cased string gives null.
             */
            fun from(mimeType: String): VideoCodecFormat? {
                values().forEach {
                    if (it.value == mimeType) {
                        return it
                    }
                }
                return null
            }
        }
    }

    /**
     * Stays empty until a speed test is started.
     */
    private val _networkSpeedStateFlow: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Stays null until updateDiagnosticsInfoStateFlow runs, so observers must handle the null
     * state.
     */
    private val _diagnosticsInfoStateFlow: MutableStateFlow<DiagnosticsInfo?> = MutableStateFlow(null)

    val networkSpeedStateFlow: StateFlow<String> = _networkSpeedStateFlow
    val diagnosticsInfoStateFlow: StateFlow<DiagnosticsInfo?> = _diagnosticsInfoStateFlow

    private fun getDiagnosticsInfo(): DiagnosticsInfo {
        // When the delivery parameters have no max width, it is reported as 0.
        val deliveryParams = CodecHelper.inferDeliveryParams()

        return DiagnosticsInfo(
            deviceId = VHXApplication.preferences.deviceId,
            osVersion = deliveryParams.osVersion,
            userEmail = VHXApplication.preferences.userEmail,
            userID = VHXApplication.preferences.userId,
            deviceModel = deliveryParams.model,
            appVersion = VHXApplication.version,
            maxHeight = deliveryParams.maxHeight,
            maxWidth = deliveryParams.maxWidth ?: 0,
            isHDCPCapable = isHdcpCapable(),
            codecs = deliveryParams.codecs,
            maxFrameRate = deliveryParams.maxFps
        )
    }

    // Treated as capable when a Widevine MediaDrm instance can be created on this device.
    private fun isHdcpCapable(): Boolean {
        try {
            val mediaDrm = MediaDrm(C.WIDEVINE_UUID)

            // Devices on API 28 and above use close, and older devices use release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.close()
            } else {
                mediaDrm.release()
            }

            return true
        } catch (exception: Exception) {
            // Any failure to create the Widevine instance is reported as not capable.
            return false
        }
    }

    /**
     * Builds a fresh snapshot on every call and replaces the previous value.
     */
    fun updateDiagnosticsInfoStateFlow() {
        _diagnosticsInfoStateFlow.value = getDiagnosticsInfo()
    }

    fun startDownloadSpeedTest() {
        val networkSpeedTestInteractor = NetworkSpeedTestInteractor(createHttpClient())
        networkSpeedTestInteractor.startTest(NDTTest.TestType.DOWNLOAD)
        // Converts the download result to Mbps and formats it into the speed string. A null result
        // is passed to the format as null. When an error is present, the connection error message
        // then overwrites the speed string.
        networkSpeedTestInteractor.onFinishedCallback = { downloadResult, error, _ ->
            val result = if (downloadResult != null) DataConverter.convertToMbps(downloadResult) else null
            val context = VHXApplication.context
            var finalResult = context.getString(R.string.settings_option_diagnostics_tv_network_speed, result)
            _networkSpeedStateFlow.value = finalResult

            if (error != null) {
                error.printStackTrace()
                finalResult = context.getString(R.string.general_errors_connection_issue_message_error)
                _networkSpeedStateFlow.value = finalResult
            }
        }

        val context = VHXApplication.context
        val calculatingResult = context.getString(R.string.settings_option_diagnostics_tv_network_calculating)
        // Set right after the test starts, so the screen shows a calculating message until the
        // callback writes a result.
        _networkSpeedStateFlow.value = calculatingResult
    }

    /**
     * Each timeout defaults to 10 seconds.
     */
    private fun createHttpClient(connectTimeout: Long = 10, readTimeout: Long = 10, writeTimeout: Long = 10): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        return OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * codecs is the only field without a default, so it must always be supplied.
     */
    data class DiagnosticsInfo(
        var maxHeight: Int = 0,
        var maxWidth: Int = 0,
        var maxFrameRate: Int = 0,
        var isHDCPCapable: Boolean = false,
        var codecs: String,
        var deviceId: String? = null,
        var deviceModel: String? = null,
        var appVersion: String? = null,
        var userEmail: String? = null,
        var userID: String? = null,
        var osVersion: String? = null
    )
}
