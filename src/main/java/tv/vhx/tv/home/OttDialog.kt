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
 * The app's message dialog. Its buttons (at most three) each send an action, as the fragment
 * result [REQUEST_KEY] with [ACTION_KEY], to the fragment manager that shows the dialog; an empty
 * action only closes it. Cancelling sends the cancel action, if any, and runs the cancel listener.
 */
class OttDialog : DialogFragment() {

    private var onCancelListener: (() -> Unit)? = null

    /** Shows a spinner: the dialog stands for work in progress. */
    fun showProgress(): OttDialog = apply { requireArguments().putBoolean(KEY_PROGRESS, true) }

    fun setOnCancelListener(listener: () -> Unit): OttDialog = apply { onCancelListener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
        args.getString(KEY_TITLE)?.let { builder.setTitle(it) }
        args.getString(KEY_MESSAGE)?.let { builder.setMessage(it) }
        if (args.getBoolean(KEY_PROGRESS)) builder.setView(ProgressBar(requireContext()))
        val labels = args.getStringArrayList(KEY_LABELS).orEmpty()
        val actions = args.getStringArrayList(KEY_ACTIONS).orEmpty()
        labels.forEachIndexed { index, label ->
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
        sendAction(requireArguments().getString(KEY_CANCEL_ACTION).orEmpty())
    }

    /** The result also carries the video the dialog is about, when there is one. */
    private fun sendAction(action: String) {
        if (action.isEmpty()) return
        val args = requireArguments()
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(
                ACTION_KEY to action,
                KEY_VIDEO_ID to args.getLong(KEY_VIDEO_ID),
                KEY_IS_TRAILER to args.getBoolean(KEY_IS_TRAILER),
            )
        )
    }

    companion object {
        const val REQUEST_KEY = "concurrent_view"
        const val ACTION_KEY = "concurrent_action_key"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_PROGRESS = "progress"
        private const val KEY_LABELS = "labels"
        private const val KEY_ACTIONS = "actions"
        private const val KEY_CANCEL_ACTION = "cancel_action"
        private const val KEY_VIDEO_ID = "video_id"
        private const val KEY_IS_TRAILER = "is_trailer"

        /** A dialog with [buttons] given as label to action pairs. */
        fun newInstance(
            title: String? = null,
            message: String? = null,
            vararg buttons: Pair<String, String>,
            cancelAction: String? = null,
        ) = OttDialog().apply {
            arguments = bundleOf(
                KEY_TITLE to title,
                KEY_MESSAGE to message,
                KEY_LABELS to ArrayList(buttons.map { it.first }),
                KEY_ACTIONS to ArrayList(buttons.map { it.second }),
                KEY_CANCEL_ACTION to cancelAction,
            )
        }

        /**
         * Tells that too many devices play at once ([deviceCount] of them, when known) and offers
         * managing devices, trying [videoId] again, or cancelling.
         */
        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            val res = VHXApplication.res
            val message = if (deviceCount != null) {
                res.getString(R.string.tv_concurrent_message_count, deviceCount)
            } else {
                res.getString(R.string.tv_concurrent_message)
            }
            return newInstance(
                res.getString(R.string.tv_concurrent_title),
                message,
                res.getString(R.string.tv_concurrent_manage_devices) to "action_manage_devices",
                res.getString(R.string.tv_concurrent_try_again) to "action_try_again",
                res.getString(R.string.tv_dialog_cancel) to "action_cancel",
                cancelAction = "action_cancel",
            ).apply {
                requireArguments().putLong(KEY_VIDEO_ID, videoId)
                requireArguments().putBoolean(KEY_IS_TRAILER, isTrailer)
            }
        }
    }
}
