package tv.vhx.dialog

import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/** Tells a signed-in user without a subscription that it expired (when the brand has no sign-up). */
class SubscriptionExpiredDialog : DialogFragment() {

    /**
     * The fragment rebuilds this dialog after recreation. The OK button has no listener, so it
     * only dismisses.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(R.string.subscription_expired_message)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    /**
     * The fixed tag lets the manager find this dialog again by name.
     */
    fun show(manager: FragmentManager) = show(manager, "SubscriptionExpiredDialog")
}

fun getSubscriptionExpiredDialog() = SubscriptionExpiredDialog()

/** Offers to sign out the user's other devices; answers "concurrent_view" with manage_devices_signed_out or _cancel. */
fun showManageDevicesDialog(activity: FragmentActivity) {
    // The result goes to the activity's fragment manager under "concurrent_view", so a listener
    // registered there with that key receives the action.
    fun answer(action: String) =
        activity.supportFragmentManager.setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to action))
    // Not cancelable, so back or an outside tap can't close it and one of the two buttons always
    // answers.
    AlertDialog.Builder(activity)
        .setMessage(R.string.manage_devices_message)
        .setPositiveButton(R.string.manage_devices_sign_out_button) { _, _ -> answer("manage_devices_signed_out") }
        .setNegativeButton(android.R.string.cancel) { _, _ -> answer("manage_devices_cancel") }
        .setCancelable(false)
        .show()
}

/** Tells that the session ended: the button runs [onSignOut], cancelling runs [onDismiss]. */
fun showSessionEndedDialog(context: Context, onSignOut: () -> Unit, onDismiss: () -> Unit) {
    // Only a cancel (back or an outside tap) runs onDismiss. The button dismisses without calling
    // it.
    AlertDialog.Builder(context)
        .setMessage(R.string.session_ended_message)
        .setPositiveButton(R.string.session_ended_sign_in_button) { _, _ -> onSignOut() }
        .setOnCancelListener { onDismiss() }
        .show()
}

/** A spinner the user cannot cancel, shown while something loads. */
class LoadingDialog(context: Context) : AppCompatDialog(context) {

    init {
        // A ProgressBar with the default style is an indeterminate spinner. Since the dialog can't
        // be cancelled, the caller must dismiss it.
        setContentView(ProgressBar(context))
        setCancelable(false)
    }

    companion object {
        /**
         * Returns the shown dialog so the caller can dismiss it later.
         */
        fun show(context: Context) = LoadingDialog(context).apply { show() }
    }
}
