package tv.vhx.settings

import androidx.preference.PreferenceScreen
import tv.vhx.R

/** Testing switches, listed only when the app uses the QA server. */
class QaSettingsFragment : SubSettingsFragment()
{
    override fun addPreferences(screen: PreferenceScreen)
    {
        screen.addSwitch(SettingsSwitchPreference.KEY_FORCE_PARENTAL_GATE, R.string.settings_qa_force_parental_gate_title)
        screen.addSwitch(SettingsSwitchPreference.KEY_QA_SERVER, R.string.settings_qa_server_title)
    }
}
