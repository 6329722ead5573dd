package tv.vhx.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/** Tells a signed-in user without a subscription that theirs has expired (sign-up is off for the brand). */
class SubscriptionExpiredDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.subscription_expired_title)
        .setMessage(R.string.subscription_expired_message)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    fun show(manager: FragmentManager) = show(manager, SubscriptionExpiredDialog::class.java.name)
}

fun getSubscriptionExpiredDialog() = SubscriptionExpiredDialog()

/**
 * Offers to sign out the user's other devices when too many are watching. The choice goes back to
 * the activity as the "concurrent_view" fragment result: manage_devices_signed_out or manage_devices_cancel.
 */
fun showManageDevicesDialog(activity: FragmentActivity) {
    fun answer(action: String) = activity.supportFragmentManager
        .setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to action))

    AlertDialog.Builder(activity)
        .setTitle(R.string.manage_devices_title)
        .setMessage(R.string.manage_devices_message)
        .setPositiveButton(R.string.manage_devices_sign_out_button) { _, _ -> answer("manage_devices_signed_out") }
        .setNegativeButton(android.R.string.cancel) { _, _ -> answer("manage_devices_cancel") }
        .setCancelable(false)
        .show()
}

/** Tells the user their session ended: [onSignOut] signs out and starts over, [onDismiss] when closed without it. */
fun showSessionEndedDialog(context: Context, onSignOut: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(R.string.session_ended_title)
        .setMessage(R.string.session_ended_message)
        .setPositiveButton(R.string.session_ended_sign_in_button) { _, _ -> onSignOut() }
        .setOnCancelListener { onDismiss() }
        .show()
}
