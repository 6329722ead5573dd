/*
 * Wires a restore button and a close button that pops this screen. restorePurchase disables the
 * button, calls BillingViewModel.restorePurchase and handles the result on the main thread. A
 * success pops this screen and asks the NavigationController activity to open the auth gate at its
 * resume-association step. An empty result or an error writes a message and enables the button
 * again. The request lives in a CompositeDisposable that is cleared with the view.
 */
package tv.vhx.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.billing.BillingViewModel
import tv.vhx.extension.addToContainer
import tv.vhx.extension.getStackTag
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.access.AuthGateFragment

/**
 * Restores a store purchase (over gate_container); with the "restorePurchase" argument it starts at once.
 * A found purchase (stored as the unsent receipt) goes on to the resume-association gate, which ties
 * it to an account; otherwise the message says why nothing was restored.
 */
class ManageAccountRestoreFragment : Fragment(R.layout.fragment_manage_account_restore) {

    /**
     * Holds the restore request so onDestroyView can drop it.
     */
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.restore_button).setOnClickListener { restorePurchase(view) }
        view.findViewById<View>(R.id.restore_close_button).setOnClickListener { parentFragmentManager.popBackStack() }
        // The savedInstanceState check stops a recreated fragment from starting a second restore
        // by itself.
        if (savedInstanceState == null && arguments?.getBoolean("restorePurchase") == true) restorePurchase(view)
    }

    private fun restorePurchase(view: View) {
        val button = view.findViewById<View>(R.id.restore_button)
        // Shows the message and enables the button so the user can try again.
        fun showResult(message: Int) {
            view.findViewById<TextView>(R.id.restore_message).setText(message)
            button.isEnabled = true
        }
        // Disabled first, so a second tap cannot start another restore while one runs. On success
        // the host is read before popBackStack, and the gate is opened through the activity rather
        // than this fragment's manager.
        button.isEnabled = false
        BillingViewModel.restorePurchase()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    val host = activity as? NavigationController
                    parentFragmentManager.popBackStack()
                    val gate = AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                    host?.navigateToFragment(gate, gate.getStackTag())
                },
                onComplete = { showResult(R.string.tv_restore_nothing_found) },
                onError = { showResult(R.string.general_errors_connection_issue_message_error) }
            )
            .addToContainer(disposables)
    }

    /**
     * Clearing disposes a pending restore, so its callbacks never reach the destroyed view.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
