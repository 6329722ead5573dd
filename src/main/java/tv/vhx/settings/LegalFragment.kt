/*
 * Shows two rows, terms of service and privacy policy, each opening its Branded URL in whichever
 * app handles a view intent.
 */
package tv.vhx.settings

import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceScreen
import tv.vhx.R
import tv.vhx.util.Branded

/** The brand's legal pages, opened in the browser. */
class LegalFragment : SubSettingsFragment() {
    override fun addPreferences(screen: PreferenceScreen) {
        screen.addRow(R.string.general_terms_of_service_text) { open(Branded.termsOfServiceUrl) }
        screen.addRow(R.string.general_privacy_policy_text) { open(Branded.privacyPolicyUrl) }
    }

    /**
     * The URL is parsed as given, with no check of its form.
     */
    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
