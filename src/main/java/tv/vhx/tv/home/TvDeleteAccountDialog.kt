package tv.vhx.tv.home

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController

/**
 * Asks to confirm, then deletes the user's account on the server, signs out and restarts the app.
 * The dialog stays open while the request runs; a failure shows a toast and allows another try.
 */
class TvDeleteAccountDialog : DialogFragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.tv_settings_delete_account)
            .setMessage(R.string.tv_delete_account_message)
            // The click listener is set once shown, so the button does not close the dialog itself.
            .setPositiveButton(R.string.tv_delete_account_confirm, null)
            .setNegativeButton(R.string.tv_dialog_cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { deleteAccount(dialog) }
        }
        return dialog
    }

    private fun deleteAccount(dialog: AlertDialog) {
        val activity = requireActivity()
        setButtonsEnabled(dialog, false)
        UserController.deleteAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                    dismiss()
                    VHXApplication.signOut()
                    VHXApplication.restart(activity)
                },
                onError = {
                    setButtonsEnabled(dialog, true)
                    VHXApplication.showToast(R.string.tv_delete_account_error)
                }
            )
            .addTo(disposables)
    }

    private fun setButtonsEnabled(dialog: AlertDialog, enabled: Boolean) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = enabled
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = enabled
        isCancelable = enabled
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
