package tv.vhx.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.color.MaterialColors
import tv.vhx.R
import tv.vhx.extension.getStackTag

/**
 * A screen opened from the settings list into settings_container. While it shows, the host hides
 * its version footer; the settings list asks to show it again when it resumes.
 */
abstract class SubSettingsFragment : PreferenceFragmentCompat()
{
    var settingsPreferencesActionCallback: ((settingsPreferenceAction: SettingsFragment.SettingsPreferenceAction) -> Unit)? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).also {
            addPreferences(it)
        }
    }

    /** Adds this screen's rows to [screen]. */
    protected abstract fun addPreferences(screen: PreferenceScreen)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(MaterialColors.getColor(view, R.attr.appBackground))
    }

    override fun onResume()
    {
        super.onResume()

        settingsPreferencesActionCallback?.invoke(SettingsFragment.SettingsPreferenceAction.HIDE_VERSION)
    }

    /** Adds a row titled [title] that runs [onClick] when tapped. */
    protected fun PreferenceScreen.addRow(@StringRes title: Int, onClick: () -> Unit): CustomPreference =
        CustomPreference(context).also {
            it.setTitle(title)
            it.setOnPreferenceClickListener {
                onClick()
                true
            }
            addPreference(it)
        }

    /** Adds a switch stored in the app preferences under [key] (see [SettingsSwitchPreference]). */
    protected fun PreferenceScreen.addSwitch(key: String, @StringRes title: Int): SettingsSwitchPreference =
        SettingsSwitchPreference(context).also {
            it.key = key
            it.setTitle(title)
            it.isIconSpaceReserved = false
            addPreference(it)
        }

    /** Adds a row that only shows [title] and [summary]. */
    protected fun PreferenceScreen.addInfo(@StringRes title: Int, summary: CharSequence?): Preference =
        Preference(context).also {
            it.setTitle(title)
            it.summary = summary
            it.isSelectable = false
            it.isIconSpaceReserved = false
            addPreference(it)
        }

    /** Shows [fragment] in settings_container in place of this screen; back returns here. */
    protected fun openInSettingsContainer(fragment: Fragment)
    {
        parentFragmentManager.beginTransaction()
            .replace(R.id.settings_container, fragment, fragment.getStackTag())
            .addToBackStack(fragment.getStackTag())
            .commit()
    }

    /** Opens [url] in the browser. */
    protected fun openUrl(url: String)
    {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
