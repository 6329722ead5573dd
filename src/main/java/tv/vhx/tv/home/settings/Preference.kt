/*
 * Binds setting rows to values in VHXApplication.preferences. A boolean preference reads and
 * toggles a flag. A string preference runs an action when chosen. A list preference offers string
 * options and reports which one is selected. The shared instances in the companion are built once
 * and read the preferences anew on every access.
 */
package tv.vhx.tv.home.settings

import tv.vhx.R
import tv.vhx.VHXApplication

sealed class Preference(val name: String) {

    class BooleanPreference(name: String, private val read: () -> Boolean, write: (Boolean) -> Unit) : Preference(name) {
        /**
         * Read through the getter on every access, so it always shows the stored value.
         */
        val value get() = read()
        /**
         * Toggles the flag: it writes the opposite of the value read at that moment.
         */
        val setValue = { write(!read()) }
    }

    /**
     * Choosing it runs setValue.
     */
    class StringPreference(name: String, val setValue: () -> Unit) : Preference(name)

    class ListPreference(name: String, val options: List<StringPreference>, val selected: () -> StringPreference) : Preference(name)

    companion object {
        /**
         * Looked up on each use rather than kept.
         */
        private val prefs get() = VHXApplication.preferences

        val continuousPlayback = BooleanPreference("continuous_playback", { prefs.continuousPlayback }) { prefs.continuousPlayback = it }
        val loopVideos = BooleanPreference("loop_videos", { prefs.loopVideos }) { prefs.loopVideos = it }
        val forceParentalGate = BooleanPreference("force_parental_gate", { prefs.forceParentalGate }) { prefs.forceParentalGate = it }
        val forceCTAsWhiteBackground =
            BooleanPreference("force_ctas_white_background", { prefs.forceCTAsWhiteBackground }) { prefs.forceCTAsWhiteBackground = it }

        /**
         * The option's name is the localized label, and choosing it stores qa as the server flag.
         */
        private fun server(name: Int, qa: Boolean) = StringPreference(VHXApplication.getString(name)) { prefs.qaServerEnabled = qa }
        private val servers = listOf(server(R.string.tv_settings_qa_server_production, false), server(R.string.tv_settings_qa_server_qa, true))

        /**
         * Example: with qaServerEnabled true the selected option is servers[1], the QA server, and
         * with it false it is servers[0], the production server.
         */
        val apiServer = ListPreference("api_server", servers) { servers[if (prefs.qaServerEnabled) 1 else 0] }
    }
}
