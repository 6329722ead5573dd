package tv.vhx.ui.subscription.stepviews.signin

import android.app.AlertDialog
import android.widget.EditText

/** Types [editText]'s value (a read-only field) in a dialog; OK copies it back; closing re-checks the fields. */
internal fun TvSignInStepFragment.showInputDialog(editText: EditText) {
    val context = context ?: return
    // Copies the input type and hint so the keyboard matches the field. The cursor starts at the
    // end of the copied text.
    val input = EditText(context).apply {
        inputType = editText.inputType
        hint = editText.hint
        setText(editText.text)
        setSelection(length())
    }
    // The dismiss callback is skipped when the step has lost its view by the time the dialog
    // closes.
    AlertDialog.Builder(context)
        .setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ -> editText.setText(input.text) }
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener { if (view != null) onInputDialogDismissed() }
        .show()
}
