/*
 * Builds the account sub-screen. It shows a read-only row with the stored user e-mail and a row
 * that puts ManageSubscriptionFragment in settings_container on the back stack. Under three
 * conditions it adds a restore row. That row opens nothing itself: it posts a SETTINGS_KEY result
 * and pops back to the settings list, which acts on it.
 */
package tv.vhx.settings

import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.getStackTag
import tv.vhx.settings.SettingsFragment.Companion.RESTORE_PURCHASE
import tv.vhx.settings.SettingsFragment.Companion.SETTINGS_KEY
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Branded

/** The signed-in account: its e-mail, the subscription screen and (as on the settings list) purchase restore. */
class ManageAccountFragment : SubSettingsFragment() {
    override fun addPreferences(screen: PreferenceScreen) {
        // Not selectable, so the e-mail row is display only, and no space is left for an icon.
        screen.addPreference(Preference(screen.context).apply {
            setTitle(R.string.access_email_hint)
            summary = VHXApplication.preferences.userEmail
            isSelectable = false
            isIconSpaceReserved = false
        })
        screen.addRow(R.string.manage_subscription_screen_title) {
            val fragment = ManageSubscriptionFragment()
            // The same tag is used for the transaction and the back stack entry, so back returns
            // to this screen.
            parentFragmentManager.beginTransaction().replace(R.id.settings_container, fragment, fragment.getStackTag())
                .addToBackStack(fragment.getStackTag()).commit()
        }
        // The restore row appears only if the brand has a restore button, the user is not a
        // subscriber, and no receipt is waiting to be sent.
        if (Branded.hasRestoreButton && !UserController.isSubscriber && VHXApplication.preferences.unsentReceiptData == null) {
            // Back on the settings list, its SETTINGS_KEY listener opens the restore screen.
            screen.addRow(R.string.tv_settings_restore_purchase) {
                parentFragmentManager.setFragmentResult(SETTINGS_KEY, bundleOf(SETTINGS_KEY to RESTORE_PURCHASE))
                parentFragmentManager.popBackStack()
            }
        }
    }
}
