package tv.vhx.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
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
 * Restores a store purchase (shown over gate_container). With the "restorePurchase" argument the
 * search starts on open, otherwise from the button. A purchase found goes on to the resume
 * association gate, which ties it to an account; otherwise the screen says why nothing was restored.
 */
class ManageAccountRestoreFragment : Fragment()
{
    companion object
    {
        const val ARG_RESTORE_PURCHASE = "restorePurchase"
    }

    private val disposables = CompositeDisposable()
    private var messageView: TextView? = null
    private var restoreButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_manage_account_restore, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        messageView = view.findViewById(R.id.restore_message)
        restoreButton = view.findViewById<View>(R.id.restore_button).apply {
            setOnClickListener { restorePurchase() }
        }
        view.findViewById<View>(R.id.restore_close_button).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        if (savedInstanceState == null && arguments?.getBoolean(ARG_RESTORE_PURCHASE) == true)
        {
            restorePurchase()
        }
    }

    private fun restorePurchase()
    {
        restoreButton?.isEnabled = false
        messageView?.setText(R.string.settings_restore_in_progress)

        BillingViewModel.restorePurchase()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { openResumeAssociation() },
                onComplete = { showResult(R.string.settings_restore_nothing_found) },
                onError = { showResult(R.string.settings_restore_error) }
            )
            .addToContainer(disposables)
    }

    private fun showResult(@StringRes message: Int)
    {
        messageView?.setText(message)
        restoreButton?.isEnabled = true
    }

    /** The restored receipt is stored as unsent; the gate signs in or signs up to claim it. */
    private fun openResumeAssociation()
    {
        val navigationController = activity as? NavigationController
        parentFragmentManager.popBackStack()
        val gate = AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
        navigationController?.navigateToFragment(gate, gate.getStackTag())
    }

    override fun onDestroyView()
    {
        disposables.clear()
        messageView = null
        restoreButton = null
        super.onDestroyView()
    }
}
