package tv.vhx.settings

import androidx.preference.PreferenceScreen
import tv.vhx.R

/** Playback behaviour: continue to the next video, loop the current one. */
class AppSettingsFragment : SubSettingsFragment()
{
    override fun addPreferences(screen: PreferenceScreen)
    {
        screen.addSwitch(SettingsSwitchPreference.KEY_CONTINUOUS_PLAYBACK, R.string.settings_continuous_playback_title)
        screen.addSwitch(SettingsSwitchPreference.KEY_LOOP_VIDEOS, R.string.settings_loop_videos_title)
    }
}
