/*
 * Asks the user to confirm deleting the account. On confirm it calls UserController.deleteAccount
 * and handles the result on the main thread: success signs out and restarts the app from the
 * hosting activity, failure only shows a toast. Cancel just dismisses.
 */
package tv.vhx.tv.home

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController

class TvDeleteAccountDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setTitle(R.string.tv_settings_delete_account)
        .setMessage(R.string.tv_delete_account_message)
        .setPositiveButton(R.string.tv_delete_account_confirm) { _, _ ->
            val activity = requireActivity()
            // The activity was taken when the button was pressed. On success the session is
            // cleared before the restart, and on error the user stays signed in.
            UserController.deleteAccount().observeOn(AndroidSchedulers.mainThread()).subscribe({
                VHXApplication.signOut()
                VHXApplication.restart(activity)
            }, { VHXApplication.showToast(R.string.tv_delete_account_error) })
        }
        .setNegativeButton(android.R.string.cancel, null)
        .create()
}
