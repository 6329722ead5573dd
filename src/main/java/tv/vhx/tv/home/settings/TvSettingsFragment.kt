/*
 * Settings page shown inside the browse screen. It hosts TvSettingsGridFragment in a child
 * container and handles restoring store purchases. The restore result leads to the
 * resume-association gate, a nothing-found toast, or a connection error toast.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingViewModel
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.access.AuthGateFragment

class TvSettingsFragment : Fragment(R.layout.fragment_tv_settings), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Lets BrowseSupportFragment use this plain Fragment as a page.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private val disposables = CompositeDisposable()

    /**
     * Returns the adapter that lets BrowseSupportFragment host this page.
     */
    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Adds the grid only when no child is there yet, so a child restored from saved state is
        // not duplicated.
        if (childFragmentManager.findFragmentById(R.id.tv_settings_grid_container) == null) {
            childFragmentManager.beginTransaction().replace(R.id.tv_settings_grid_container, TvSettingsGridFragment()).commit()
        }
    }

    /** A restored purchase (kept as the unsent receipt) is linked to an account by the resume-association gate. */
    fun restorePurchase() {
        // Success opens the gate, if the activity is a NavigationController. An empty completion
        // means nothing was found, and any error gets the connection message.
        BillingViewModel.restorePurchase()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    (activity as? NavigationController)?.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION))
                },
                onComplete = { VHXApplication.showToast(R.string.tv_restore_nothing_found) },
                onError = { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) },
            )
            .addTo(disposables)
    }

    /**
     * Drops a pending restore before the fragment is destroyed.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
