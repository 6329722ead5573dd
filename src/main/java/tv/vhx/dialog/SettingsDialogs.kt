package tv.vhx.dialog

import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/** Asks the user to confirm signing out; [onConfirm] runs when they do. */
fun Fragment.openSignOutDialog(onConfirm: () -> Unit)
{
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.settings_sign_out_dialog_title)
        .setMessage(R.string.settings_sign_out_dialog_message)
        .setPositiveButton(R.string.settings_sign_out_title) { _, _ -> onConfirm() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Lets the user edit [currentName]; [onNameChanged] gets the trimmed new name on save, unless it is
 * blank or unchanged.
 */
fun Fragment.showChangeNameDialog(currentName: String, onNameChanged: (String) -> Unit)
{
    val context = requireContext()
    val padding = resources.getDimensionPixelSize(R.dimen.settings_dialog_padding)
    val nameField = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        setHint(R.string.general_name_placeholder_text)
        setText(currentName)
        setSelection(text.length)
    }
    val container = FrameLayout(context).apply {
        setPadding(padding, padding, padding, 0)
        addView(nameField)
    }

    AlertDialog.Builder(context)
        .setTitle(R.string.settings_change_name_dialog_title)
        .setView(container)
        .setPositiveButton(R.string.settings_change_name_save_button) { _, _ ->
            val name = nameField.text.toString().trim()
            if (name.isNotEmpty() && name != currentName)
            {
                onNameChanged(name)
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
