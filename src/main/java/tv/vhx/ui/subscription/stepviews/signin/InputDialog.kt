package tv.vhx.ui.subscription.stepviews.signin

import android.app.AlertDialog
import android.widget.EditText

/**
 * Lets the user type the value of [editText] (a read-only field of the TV sign-in step) in a dialog
 * with the keyboard; OK copies the typed value into the field. However the dialog closes, the step
 * re-checks its fields ([TvSignInStepFragment.onInputDialogDismissed]).
 */
internal fun TvSignInStepFragment.showInputDialog(editText: EditText) {
    val context = context ?: return
    val input = EditText(context).apply {
        inputType = editText.inputType
        hint = editText.hint
        setText(editText.text)
        setSelection(length())
    }
    AlertDialog.Builder(context)
        .setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ -> editText.setText(input.text) }
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener { if (view != null) onInputDialogDismissed() }
        .show()
}
