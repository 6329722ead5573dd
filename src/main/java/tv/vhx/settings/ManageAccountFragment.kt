package tv.vhx.settings

import androidx.core.os.bundleOf
import androidx.preference.PreferenceScreen
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.getStackTag
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Branded

/** The signed-in account: its e-mail, where to manage the subscription, and purchase restore. */
class ManageAccountFragment : SubSettingsFragment()
{
    override fun addPreferences(screen: PreferenceScreen)
    {
        screen.addInfo(R.string.settings_account_email_title, VHXApplication.preferences.userEmail)

        screen.addRow(R.string.settings_manage_subscription_title) {
            openInSettingsContainer(ManageSubscriptionFragment())
        }

        // Same rule as the settings list: no restore for subscribers or while a receipt waits.
        if (Branded.hasRestoreButton && !UserController.isSubscriber
            && VHXApplication.preferences.unsentReceiptData == null)
        {
            screen.addRow(R.string.settings_restore_purchase_title) { openRestore() }
        }
    }

    /** Shows the restore screen over everything (gate_container), starting the restore at once. */
    private fun openRestore()
    {
        val restoreFragment = ManageAccountRestoreFragment().apply {
            arguments = bundleOf(ManageAccountRestoreFragment.ARG_RESTORE_PURCHASE to true)
        }
        parentFragmentManager.beginTransaction()
            .add(R.id.gate_container, restoreFragment, restoreFragment.getStackTag())
            .addToBackStack(restoreFragment.getStackTag())
            .commit()
    }
}
