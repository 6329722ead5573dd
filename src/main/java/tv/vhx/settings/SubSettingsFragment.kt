/*
 * Base for sub-settings screens. Each one builds a fresh preference screen through addPreferences
 * and paints the theme's appBackground colour. On every resume it tells the host through the
 * callback to hide the version footer. addRow and addSwitch are the helpers subclasses use for
 * title rows and stored switches.
 */
package tv.vhx.settings

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.color.MaterialColors
import tv.vhx.R

/** A screen opened from the settings list into settings_container; the host hides its version footer meanwhile. */
abstract class SubSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Set by the host. While it is null, a resume reports nothing.
     */
    var settingsPreferencesActionCallback: ((settingsPreferenceAction: SettingsFragment.SettingsPreferenceAction) -> Unit)? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Subclasses add all their rows here, and rootKey is not used.
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).also { addPreferences(it) }
    }

    protected abstract fun addPreferences(screen: PreferenceScreen)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The colour comes from the appBackground attribute of the view's theme.
        view.setBackgroundColor(MaterialColors.getColor(view, R.attr.appBackground))
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so coming back from a nested screen hides the footer again.
        settingsPreferencesActionCallback?.invoke(SettingsFragment.SettingsPreferenceAction.HIDE_VERSION)
    }

    /**
     * Rows are CustomPreference title rows. Returning true marks the click as handled.
     */
    protected fun PreferenceScreen.addRow(@StringRes title: Int, onClick: () -> Unit) {
        addPreference(CustomPreference(context).also {
            it.setTitle(title)
            it.setOnPreferenceClickListener { onClick(); true }
        })
    }

    /** A switch stored in the app's preferences under [key] (see [SettingsSwitchPreference]). */
    protected fun PreferenceScreen.addSwitch(key: String, @StringRes title: Int) {
        // The key must be set for the data store to find the property. A switch with an unmapped
        // key reads its default and saves nothing.
        addPreference(SettingsSwitchPreference(context).also {
            it.key = key
            it.setTitle(title)
        })
    }
}
