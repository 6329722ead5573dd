/*
 * Diagnostics screen. It shows device, app and user details from TVDiagnosticsViewModel, and
 * offers a download speed test through the screen button. The view model is asked to update its
 * diagnostics when the view is created. Two collectors then copy the info flow and the speed flow
 * into the screen's text views while the view is at least started.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.tv.TvScreenFragment

class TVDiagnosticsFragment : TvScreenFragment() {

    private val viewModel: TVDiagnosticsViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        text(R.id.screen_title).setText(R.string.tv_settings_diagnostics)
        text(R.id.screen_button).apply {
            setText(R.string.tv_diagnostics_speed_test)
            // Each click starts a new speed test, whose result comes through
            // networkSpeedStateFlow.
            setOnClickListener { viewModel.startDownloadSpeedTest() }
            requestFocus()
        }
        // Asks for fresh diagnostics each time the view is created.
        viewModel.updateDiagnosticsInfoStateFlow()
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are cancelled on stop and restarted on start, and then pick up the
            // flows' current values.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null info clears the text.
                launch { viewModel.diagnosticsInfoStateFlow.collect { text(R.id.screen_text).text = it?.let(::describe) } }
                launch { viewModel.networkSpeedStateFlow.collect { text(R.id.screen_status).text = it } }
            }
        }
    }

    /**
     * The arguments must follow the placeholder order of tv_diagnostics_info: six strings, with a
     * null shown as "-", then width, height, frame rate, the HDCP on/off label and codecs.
     */
    private fun describe(info: TVDiagnosticsViewModel.DiagnosticsInfo) = with(info) {
        getString(
            R.string.tv_diagnostics_info,
            *listOf(deviceId, deviceModel, osVersion, appVersion, userID, userEmail).map { it ?: "-" }.toTypedArray(), maxWidth, maxHeight, maxFrameRate, getString(if (isHDCPCapable) R.string.tv_settings_on else R.string.tv_settings_off), codecs,
        )
    }
}
