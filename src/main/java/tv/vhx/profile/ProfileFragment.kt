/*
 * Builds the profile tab from its layout. It puts the profile header at the top of the content
 * column, fills the version footer, and attaches one settings child fragment under the tag
 * "settings" in settings_container. The settings fragment tells this fragment through a callback
 * whether the footer should show. Back presses pop the child back stack before the host handles
 * them.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.ProfileHeaderLayoutBinding
import tv.vhx.settings.SettingsFragment
import tv.vhx.settings.SettingsFragment.SettingsPreferenceAction

/** The profile tab: header, settings (in settings_container; their overlays in gate_container), version. */
class ProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val content = view.findViewById<LinearLayout>(R.id.profile_content)
        // Index 0 puts the header above everything the layout already holds in profile_content.
        // attachToRoot is false because addView attaches it.
        content.addView(ProfileHeaderLayoutBinding.inflate(layoutInflater, content, false).root, 0)
        val version = view.findViewById<TextView>(R.id.profile_version)
        // With no version the text is set to null, so the footer stays empty.
        version.text = VHXApplication.version?.let { getString(R.string.profile_version_text, it) }
        // Reusing the fragment found by tag keeps a single settings fragment after recreation.
        // commitNow adds a new one synchronously.
        val settings = childFragmentManager.findFragmentByTag("settings") as? SettingsFragment
            ?: SettingsFragment().also { childFragmentManager.beginTransaction().add(R.id.settings_container, it, "settings").commitNow() }
        // The footer shows only for SHOW_VERSION when a version exists. Any other action hides it.
        settings.settingsPreferencesActionCallback = {
            version.isVisible = it == SettingsPreferenceAction.SHOW_VERSION && VHXApplication.version != null
        }
    }

    /** Back closes the open sub-settings screen first. */
    override fun onBackPressed(): Boolean {
        // Returning false lets the caller handle back when no sub-settings screen is stacked.
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }
}
