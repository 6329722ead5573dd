/*
 * Each public function builds a message dialog from a string resource through messageDialog,
 * choosing the buttons and close callbacks.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R

// Dialogs of the access steps: platform AlertDialogs, so they work under the phone and TV themes.

private fun Fragment.messageDialog(
    @StringRes message: Int,
    buttons: AlertDialog.Builder.() -> Unit = { setPositiveButton(android.R.string.ok, null) },
) {
    // Does nothing when the fragment has no context; the passed block replaces the default OK
    // button.
    AlertDialog.Builder(context ?: return).setMessage(message).apply(buttons).show()
}

/** Wrong e-mail or password: [onTryAgain] on the button; [onClosed] however the dialog closes. */
fun Fragment.showAuthenticationError(onClosed: () -> Unit, onTryAgain: () -> Unit) =
    messageDialog(R.string.access_authentication_error_text) {
        setPositiveButton(R.string.general_try_again_button) { _, _ -> onTryAgain() }
        // Runs on every close, so after onTryAgain too, and when the dialog is cancelled.
        setOnDismissListener { onClosed() }
    }

fun Fragment.showInvalidLoginInputError(onDismiss: () -> Unit) =
    messageDialog(R.string.access_invalid_login_input_text) {
        // Repeats the default OK, since the block replaces the default.
        setPositiveButton(android.R.string.ok, null)
        setOnDismissListener { onDismiss() }
    }

fun Fragment.showEmailAlreadyRegisteredMessage(onSignIn: () -> Unit, onUseAnotherEmail: () -> Unit) =
    messageDialog(R.string.access_email_registered_text) {
        setPositiveButton(R.string.access_sign_in_button) { _, _ -> onSignIn() }
        // No dismiss listener: closing without a button calls neither callback.
        setNegativeButton(R.string.access_use_another_email_button) { _, _ -> onUseAnotherEmail() }
    }

fun Fragment.showNewAccountNetworkError() = messageDialog(R.string.general_no_connection_error)

/**
 * Uses the default OK button only.
 */
fun Fragment.showPurchaseNotCompletedError() = messageDialog(R.string.access_purchase_not_completed_text)
