/*
 * Lists two QA switches, one forcing the parental gate and one for the QA server, stored by key
 * through SettingsSwitchPreference.
 */
package tv.vhx.settings

import androidx.preference.PreferenceScreen
import tv.vhx.R

class QaSettingsFragment : SubSettingsFragment() {
    override fun addPreferences(screen: PreferenceScreen) {
        screen.addSwitch("force_parental_gate", R.string.tv_settings_qa_force_parental_gate)
        screen.addSwitch("qa_server", R.string.settings_qa_server_title)
    }
}
