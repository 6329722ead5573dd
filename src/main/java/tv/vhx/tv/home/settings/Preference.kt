package tv.vhx.tv.home.settings

import tv.vhx.R
import tv.vhx.VHXApplication

/** A stored setting shown by a [Settings.Option]; [name] identifies it. */
sealed class Preference(val name: String) {

    /** An on/off setting; [setValue] flips it. */
    class BooleanPreference(
        name: String,
        private val read: () -> Boolean,
        private val write: (Boolean) -> Unit,
    ) : Preference(name) {
        val value: Boolean get() = read()
        val setValue: () -> Unit = { write(!read()) }
    }

    /** One value to store; [setValue] stores it. */
    class StringPreference(name: String, val setValue: () -> Unit) : Preference(name)

    /** A setting picked among [options]; [selected] is the current one. */
    class ListPreference(
        name: String,
        val options: List<StringPreference>,
        private val current: () -> StringPreference,
    ) : Preference(name) {
        val selected: StringPreference get() = current()
    }

    companion object {
        private val prefs get() = VHXApplication.preferences

        val continuousPlayback = BooleanPreference("continuous_playback", { prefs.continuousPlayback }) {
            prefs.continuousPlayback = it
        }
        val loopVideos = BooleanPreference("loop_videos", { prefs.loopVideos }) { prefs.loopVideos = it }
        val forceParentalGate = BooleanPreference("force_parental_gate", { prefs.forceParentalGate }) {
            prefs.forceParentalGate = it
        }
        val forceCTAsWhiteBackground = BooleanPreference("force_ctas_white_background", { prefs.forceCTAsWhiteBackground }) {
            prefs.forceCTAsWhiteBackground = it
        }

        private val productionServer = StringPreference(VHXApplication.getString(R.string.tv_settings_qa_server_production)) {
            prefs.qaServerEnabled = false
        }
        private val qaServer = StringPreference(VHXApplication.getString(R.string.tv_settings_qa_server_qa)) {
            prefs.qaServerEnabled = true
        }

        /** Which API server the app talks to. */
        val apiServer = ListPreference("api_server", listOf(productionServer, qaServer)) {
            if (prefs.qaServerEnabled) qaServer else productionServer
        }
    }
}
