/*
 * Lists two playback switches, continuous playback and looping, each stored under its key through
 * SettingsSwitchPreference.
 */
package tv.vhx.settings

import androidx.preference.PreferenceScreen
import tv.vhx.R

class AppSettingsFragment : SubSettingsFragment() {
    override fun addPreferences(screen: PreferenceScreen) {
        screen.addSwitch("continuous_playback", R.string.tv_settings_continuous_playback)
        screen.addSwitch("loop_videos", R.string.tv_settings_loop_videos)
    }
}
