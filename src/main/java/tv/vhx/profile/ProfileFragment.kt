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

/**
 * The profile tab: a header, the settings list in settings_container (sub-settings replace it
 * there, overlays go to this screen's gate_container) and the app version (when known) while
 * settings ask for it.
 */
class ProfileFragment : BaseFragment() {

    private var versionView: TextView? = null

    private val onSettingsAction: (SettingsPreferenceAction) -> Unit = { action ->
        versionView?.isVisible = action == SettingsPreferenceAction.SHOW_VERSION && VHXApplication.version != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val content = view.findViewById<LinearLayout>(R.id.profile_content)
        content.addView(ProfileHeaderLayoutBinding.inflate(layoutInflater, content, false).root, 0)
        versionView = view.findViewById<TextView>(R.id.profile_version).apply {
            VHXApplication.version?.let { text = getString(R.string.profile_version_text, it) }
        }
        val settings = childFragmentManager.findFragmentByTag(SETTINGS_TAG) as? SettingsFragment
            ?: SettingsFragment().also {
                childFragmentManager.beginTransaction().add(R.id.settings_container, it, SETTINGS_TAG).commitNow()
            }
        settings.settingsPreferencesActionCallback = onSettingsAction
    }

    override fun onDestroyView() {
        versionView = null
        super.onDestroyView()
    }

    /** Back closes the open sub-settings screen first. */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    private companion object {
        const val SETTINGS_TAG = "ProfileFragment.settings"
    }
}
