/*
 * Builds two settings dialogs from a fragment, a sign-out confirmation and a display-name editor.
 * Each reports to its callback only when the positive button is pressed.
 */
package tv.vhx.dialog

import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * Only the positive button runs onConfirm. Cancel just closes the dialog.
 */
fun Fragment.openSignOutDialog(onConfirm: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setMessage(R.string.tv_sign_out_message)
        .setPositiveButton(R.string.tv_settings_log_out) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** [onNameChanged] gets the trimmed new name on OK, unless it is blank or unchanged. */
fun Fragment.showChangeNameDialog(currentName: String, onNameChanged: (String) -> Unit) {
    val field = EditText(requireContext()).apply {
        isSingleLine = true
        setHint(R.string.general_name_placeholder_text)
        setText(currentName)
    }
    // 20dp in pixels; for example, density 2.0 gives 40px on the left, top and right of the
    // field's FrameLayout wrapper, with none at the bottom.
    val padding = (20 * resources.displayMetrics.density).toInt()
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.settings_display_name_heading)
        .setView(FrameLayout(requireContext()).apply { setPadding(padding, padding, padding, 0); addView(field) })
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val name = field.text.toString().trim()
            // For example, with currentName "Ann", typing "  Ann " trims to "Ann" and is dropped
            // as unchanged.
            if (name.isNotEmpty() && name != currentName) onNameChanged(name)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
