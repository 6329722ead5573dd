package tv.vhx.settings

import androidx.preference.PreferenceScreen
import tv.vhx.R
import tv.vhx.util.Branded

/** The brand's legal pages, opened in the browser. */
class LegalFragment : SubSettingsFragment()
{
    override fun addPreferences(screen: PreferenceScreen)
    {
        screen.addRow(R.string.settings_terms_of_service_title) { openUrl(Branded.termsOfServiceUrl) }
        screen.addRow(R.string.settings_privacy_policy_title) { openUrl(Branded.privacyPolicyUrl) }
    }
}
