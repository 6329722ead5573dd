/*
 * Builds an AlertDialog from its arguments: a title, a message, an optional progress bar, and
 * buttons whose labels and actions are parallel lists. A button press or a cancel posts the
 * matching action as the "concurrent_view" result on the parent fragment manager. The video id and
 * trailer flag from the arguments go with it. newInstanceForConcurrentDialog fills these for the
 * case of too many devices playing.
 */
package tv.vhx.tv.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

/** A button (at most three) or cancelling sends its action as fragment result "concurrent_view"; an empty action only closes. */
class OttDialog : DialogFragment() {

    /**
     * Kept in memory only, not in the arguments.
     */
    private var onCancelListener: (() -> Unit)? = null

    /**
     * Writes into the arguments, so call it on an instance from newInstance before the dialog is
     * created.
     */
    fun showProgress() = apply { requireArguments().putBoolean("progress", true) }

    fun setOnCancelListener(listener: () -> Unit) = apply { onCancelListener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?) = requireArguments().let { args ->
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setMessage(args.getString("message"))
        // The progress bar becomes the dialog's custom view.
        if (args.getBoolean("progress")) builder.setView(ProgressBar(requireContext()))
        val actions = args.getStringArrayList("actions").orEmpty()
        // The index picks the button: 0 is positive, 1 is neutral, and any later one is negative.
        // The action at the same index is sent.
        args.getStringArrayList("labels").orEmpty().forEachIndexed { i, label ->
            val listener = DialogInterface.OnClickListener { _, _ -> sendAction(actions[i]) }
            when (i) {
                0 -> builder.setPositiveButton(label, listener)
                1 -> builder.setNeutralButton(label, listener)
                else -> builder.setNegativeButton(label, listener)
            }
        }
        builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The listener runs before the cancel action is sent. A missing cancel_action becomes
        // empty and sends nothing.
        onCancelListener?.invoke()
        sendAction(requireArguments().getString("cancel_action").orEmpty())
    }

    private fun sendAction(action: String) {
        // An empty action only closes the dialog.
        if (action.isEmpty()) return
        val args = requireArguments()
        // A missing video_id or is_trailer reads as 0 or false.
        parentFragmentManager.setFragmentResult(
            "concurrent_view",
            bundleOf("concurrent_action_key" to action, "video_id" to args.getLong("video_id"), "is_trailer" to args.getBoolean("is_trailer"))
        )
    }

    companion object {
        /**
         * Each button pair is a label and its action. cancelAction is sent when the dialog is
         * cancelled.
         */
        fun newInstance(title: String? = null, message: String? = null, vararg buttons: Pair<String, String>, cancelAction: String? = null) =
            OttDialog().apply {
                arguments = bundleOf(
                    "title" to title, "message" to message, "cancel_action" to cancelAction,
                    "labels" to ArrayList(buttons.map { it.first }), "actions" to ArrayList(buttons.map { it.second }),
                )
            }

        /** Too many devices play at once. */
        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            // Uses the application's resources, so no context is needed.
            val res = VHXApplication.res
            // With a deviceCount of 3 the message uses the counting string, and with null the
            // general one. Cancelling sends action_cancel, like the Cancel button.
            return newInstance(
                res.getString(R.string.tv_concurrent_title),
                deviceCount?.let { res.getString(R.string.tv_concurrent_message_count, it) } ?: res.getString(R.string.tv_concurrent_message),
                res.getString(R.string.tv_settings_manage_devices) to "action_manage_devices",
                res.getString(R.string.general_try_again_button) to "action_try_again",
                res.getString(android.R.string.cancel) to "action_cancel",
                cancelAction = "action_cancel",
            ).apply { requireArguments().putAll(bundleOf("video_id" to videoId, "is_trailer" to isTrailer)) }
        }
    }
}
