/*
 * Shows the TV app's dialogs in two ways. Platform AlertDialogs are built through the private
 * alert helper for forced sign-out, sign-out, legal and support, and the QA picker builds its own
 * list dialog. OttDialog fragments are used for network errors, subscription management and device
 * management. The alert helper returns a builder that has not been shown, so callers can add a
 * negative button or make it non-cancelable before calling show. OttDialog text is resolved
 * through VHXApplication rather than a fragment, so those functions only need a FragmentManager.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.tv.home.OttDialog
import tv.vhx.util.Branded

/**
 * Returns the builder, not a dialog. title is a string resource, while message is already resolved
 * text. The positive button runs onOk when it is given; otherwise it only closes.
 */
private fun Context.alert(title: Int, message: CharSequence, ok: Int = android.R.string.ok, onOk: (() -> Unit)? = null) =
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(ok) { _, _ -> onOk?.invoke() }

/** The session can't go on: the only way out is [onSignOut]. */
fun android.app.Activity.showForcedSignOutError(onSignOut: () -> Unit) {
    // Not cancelable, so back cannot dismiss it. OK, which runs onSignOut, is the only way out.
    alert(R.string.tv_forced_sign_out_title, getString(R.string.tv_forced_sign_out_message), onOk = onSignOut).setCancelable(false).show()
}

fun showTvSignOutDialog(fragment: Fragment, onConfirm: () -> Unit) {
    // The log-out string is both the title and the positive button label, and that button runs
    // onConfirm.
    fragment.requireContext().alert(R.string.tv_settings_log_out, fragment.getString(R.string.tv_sign_out_message), R.string.tv_settings_log_out, onConfirm)
        .setNegativeButton(android.R.string.cancel, null).show()
}

fun showLegalDialog(fragment: Fragment) {
    // The terms and privacy URLs fill the legal message's format arguments, in that order.
    fragment.requireContext().alert(R.string.tv_settings_legal, fragment.getString(R.string.tv_legal_message, Branded.termsOfServiceUrl, Branded.privacyPolicyUrl)).show()
}

/** Help center, app version and device id. */
fun showSupportDialog(fragment: Fragment) {
    val message = fragment.getString(R.string.tv_support_message, Branded.helpCenterUrl, VHXApplication.version, VHXApplication.preferences.deviceId)
    fragment.requireContext().alert(R.string.tv_settings_support, message).show()
}

/**
 * The list has no title or buttons. onPicked gets the index of the tapped entry in names.
 */
fun showQaListPreferencePicker(fragment: Fragment, names: Array<String>, onPicked: (Int) -> Unit) {
    AlertDialog.Builder(fragment.requireContext()).setItems(names) { _, i -> onPicked(i) }.show()
}

/**
 * The single OK button is paired with an empty string as its action, and tag names the dialog
 * fragment in fm.
 */
private fun showMessage(fm: FragmentManager, title: Int, message: String, tag: String) =
    OttDialog.newInstance(VHXApplication.getString(title), message, VHXApplication.getString(android.R.string.ok) to "").show(fm, tag)

fun showNetworkErrorDialog(fm: FragmentManager) = showMessage(
    fm, R.string.tv_network_error_title, VHXApplication.getString(R.string.general_errors_connection_issue_message_error), "network_error"
)

fun showManageSubscriptionDialog(fm: FragmentManager, subscriptionSource: String?) {
    // A null result from fromPlatform is handled like WEB and API, and the message points to the
    // brand's site domain. Every other platform is named through its accountName.
    val message = when (val platform = SubscriptionPlatform.fromPlatform(subscriptionSource)) {
        null, SubscriptionPlatform.WEB, SubscriptionPlatform.API ->
            VHXApplication.getString(R.string.tv_manage_subscription_web_message, Branded.siteDomain)
        else -> VHXApplication.getString(R.string.tv_manage_subscription_platform_message, platform.accountName)
    }
    showMessage(fm, R.string.settings_manage_subscription_button_text, message, "manage_subscription")
}

/** Answers "manage_devices_signed_out" (sign the other devices out) or "manage_devices_cancel" as the [OttDialog] result. */
fun showTvManageDevicesDialog(fm: FragmentManager) {
    // cancelAction is given the same answer as the cancel button, "manage_devices_cancel".
    OttDialog.newInstance(
        VHXApplication.getString(R.string.tv_settings_manage_devices),
        VHXApplication.getString(R.string.tv_manage_devices_message),
        VHXApplication.getString(R.string.tv_manage_devices_sign_out) to "manage_devices_signed_out",
        VHXApplication.getString(android.R.string.cancel) to "manage_devices_cancel",
        cancelAction = "manage_devices_cancel",
    ).show(fm, "manage_devices")
}
