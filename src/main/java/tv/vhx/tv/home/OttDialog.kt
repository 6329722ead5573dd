package tv.vhx.tv.home

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The app's message dialog. Each button (at most three) sends its action as the fragment result
 * "concurrent_view" (key "concurrent_action_key") to the fragment manager showing the dialog; an
 * empty action only closes it. Cancelling sends the cancel action and runs the cancel listener.
 */
class OttDialog : DialogFragment() {

    private var onCancelListener: (() -> Unit)? = null

    /** Adds a spinner: the dialog stands for work in progress. */
    fun showProgress(): OttDialog = apply { requireArguments().putBoolean("progress", true) }

    fun setOnCancelListener(listener: () -> Unit): OttDialog = apply { onCancelListener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setMessage(args.getString("message"))
        if (args.getBoolean("progress")) builder.setView(ProgressBar(requireContext()))
        val actions = args.getStringArrayList("actions").orEmpty()
        args.getStringArrayList("labels").orEmpty().forEachIndexed { index, label ->
            val listener = DialogInterface.OnClickListener { _, _ -> sendAction(actions[index]) }
            when (index) {
                0 -> builder.setPositiveButton(label, listener)
                1 -> builder.setNeutralButton(label, listener)
                else -> builder.setNegativeButton(label, listener)
            }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke()
        sendAction(requireArguments().getString("cancel_action").orEmpty())
    }

    /** The result also carries the video the dialog is about, if any. */
    private fun sendAction(action: String) {
        if (action.isEmpty()) return
        val args = requireArguments()
        parentFragmentManager.setFragmentResult(
            "concurrent_view",
            bundleOf(
                "concurrent_action_key" to action,
                "video_id" to args.getLong("video_id"),
                "is_trailer" to args.getBoolean("is_trailer"),
            )
        )
    }

    companion object {
        /** A dialog with [buttons] given as label to action pairs. */
        fun newInstance(
            title: String? = null,
            message: String? = null,
            vararg buttons: Pair<String, String>,
            cancelAction: String? = null,
        ) = OttDialog().apply {
            arguments = bundleOf(
                "title" to title,
                "message" to message,
                "labels" to ArrayList(buttons.map { it.first }),
                "actions" to ArrayList(buttons.map { it.second }),
                "cancel_action" to cancelAction,
            )
        }

        /** Too many devices play at once ([deviceCount] of them, when known): manage devices, try again or cancel. */
        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            val res = VHXApplication.res
            return newInstance(
                res.getString(R.string.tv_concurrent_title),
                deviceCount?.let { res.getString(R.string.tv_concurrent_message_count, it) }
                    ?: res.getString(R.string.tv_concurrent_message),
                res.getString(R.string.tv_settings_manage_devices) to "action_manage_devices",
                res.getString(R.string.tv_concurrent_try_again) to "action_try_again",
                res.getString(R.string.tv_dialog_cancel) to "action_cancel",
                cancelAction = "action_cancel",
            ).apply { requireArguments().putAll(bundleOf("video_id" to videoId, "is_trailer" to isTrailer)) }
        }
    }
}
