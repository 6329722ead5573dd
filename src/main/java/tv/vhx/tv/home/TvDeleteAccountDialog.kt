package tv.vhx.tv.home

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController

/** Asks to confirm, then deletes the user's account on the server, signs out and restarts the app. */
class TvDeleteAccountDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.tv_settings_delete_account)
        .setMessage(R.string.tv_delete_account_message)
        .setPositiveButton(R.string.tv_delete_account_confirm) { _, _ -> deleteAccount() }
        .setNegativeButton(R.string.tv_dialog_cancel, null)
        .create()

    /** The request outlives the closed dialog, so it is not tied to the dialog's lifecycle. */
    private fun deleteAccount() {
        val activity = requireActivity()
        UserController.deleteAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                VHXApplication.signOut()
                VHXApplication.restart(activity)
            }, { VHXApplication.showToast(R.string.tv_delete_account_error) })
    }
}
