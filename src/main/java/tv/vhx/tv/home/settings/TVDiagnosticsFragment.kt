package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tv.vhx.R

/** Device, app and user details for support, and a download speed test. */
class TVDiagnosticsFragment : Fragment() {

    private val viewModel: TVDiagnosticsViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_diagnostics, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val infoText = view.findViewById<TextView>(R.id.diagnostics_info)
        val speedText = view.findViewById<TextView>(R.id.diagnostics_speed_result)
        view.findViewById<Button>(R.id.diagnostics_speed_test_button).apply {
            setOnClickListener { viewModel.startDownloadSpeedTest() }
            requestFocus()
        }
        viewModel.updateDiagnosticsInfoStateFlow()

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.diagnosticsInfoStateFlow.collect { info -> infoText.text = info?.let(::describe) }
                }
                launch {
                    viewModel.networkSpeedStateFlow.collect { speedText.text = it }
                }
            }
        }
    }

    private fun describe(info: TVDiagnosticsViewModel.DiagnosticsInfo): String {
        val unknown = getString(R.string.tv_diagnostics_unknown)
        return getString(
            R.string.tv_diagnostics_info,
            info.deviceId ?: unknown,
            info.deviceModel ?: unknown,
            info.osVersion ?: unknown,
            info.appVersion ?: unknown,
            info.userID ?: unknown,
            info.userEmail ?: unknown,
            info.maxWidth,
            info.maxHeight,
            info.maxFrameRate,
            getString(if (info.isHDCPCapable) R.string.tv_settings_on else R.string.tv_settings_off),
            info.codecs,
        )
    }
}
