package tv.vhx.dialog

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.tv.home.OttDialog
import tv.vhx.util.Branded

// Dialogs of the TV app.

/** The session can't go on: the only way out signs the user out ([onSignOut]). */
fun Activity.showForcedSignOutError(onSignOut: () -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(R.string.tv_forced_sign_out_title)
        .setMessage(R.string.tv_forced_sign_out_message)
        .setCancelable(false)
        .setPositiveButton(R.string.tv_dialog_ok) { _, _ -> onSignOut() }
        .show()
}

fun showTvSignOutDialog(fragment: Fragment, onConfirm: () -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.tv_settings_log_out)
        .setMessage(R.string.tv_sign_out_message)
        .setPositiveButton(R.string.tv_settings_log_out) { _, _ -> onConfirm() }
        .setNegativeButton(R.string.tv_dialog_cancel, null)
        .show()
}

/** Where the brand's terms of service and privacy policy are published. */
fun showLegalDialog(fragment: Fragment) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.tv_settings_legal)
        .setMessage(fragment.getString(R.string.tv_legal_message, Branded.termsOfServiceUrl, Branded.privacyPolicyUrl))
        .setPositiveButton(R.string.tv_dialog_ok, null)
        .show()
}

/** The help center address, with the app version and device id that support asks for. */
fun showSupportDialog(fragment: Fragment) {
    val message = fragment.getString(
        R.string.tv_support_message,
        Branded.helpCenterUrl,
        VHXApplication.version.orEmpty(),
        VHXApplication.preferences.deviceId,
    )
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.tv_settings_support)
        .setMessage(message)
        .setPositiveButton(R.string.tv_dialog_ok, null)
        .show()
}

/** Lets the user pick one of [names]; [onPicked] gets the picked index. */
fun showQaListPreferencePicker(fragment: Fragment, names: Array<String>, onPicked: (Int) -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setItems(names) { _, index -> onPicked(index) }
        .setNegativeButton(R.string.tv_dialog_cancel, null)
        .show()
}

fun showNetworkErrorDialog(fm: FragmentManager) {
    OttDialog.newInstance(
        VHXApplication.getString(R.string.tv_network_error_title),
        VHXApplication.getString(R.string.general_errors_connection_issue_message_error),
        VHXApplication.getString(R.string.tv_dialog_ok) to "",
    ).show(fm, "network_error")
}

/** Tells where the subscription, bought on [subscriptionSource], can be managed. */
fun showManageSubscriptionDialog(fm: FragmentManager, subscriptionSource: String?) {
    val platform = SubscriptionPlatform.fromPlatform(subscriptionSource)
    val message = when (platform) {
        null, SubscriptionPlatform.WEB, SubscriptionPlatform.API ->
            VHXApplication.getString(R.string.tv_manage_subscription_web_message, Branded.siteDomain)
        else -> VHXApplication.getString(R.string.tv_manage_subscription_platform_message, platform.accountName)
    }
    OttDialog.newInstance(
        VHXApplication.getString(R.string.tv_settings_manage_subscription),
        message,
        VHXApplication.getString(R.string.tv_dialog_ok) to "",
    ).show(fm, "manage_subscription")
}

/**
 * Offers signing out every other device of the account: sends "manage_devices_signed_out", or
 * "manage_devices_cancel" when declined, as the [OttDialog] result to [fm].
 */
fun showTvManageDevicesDialog(fm: FragmentManager) {
    OttDialog.newInstance(
        VHXApplication.getString(R.string.tv_settings_manage_devices),
        VHXApplication.getString(R.string.tv_manage_devices_message),
        VHXApplication.getString(R.string.tv_manage_devices_sign_out) to "manage_devices_signed_out",
        VHXApplication.getString(R.string.tv_dialog_cancel) to "manage_devices_cancel",
        cancelAction = "manage_devices_cancel",
    ).show(fm, "manage_devices")
}
