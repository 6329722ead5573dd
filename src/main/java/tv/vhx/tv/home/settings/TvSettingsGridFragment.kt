/*
 * Shows one level of the TV settings menu as a one-column Leanback grid of Settings options, and
 * sends each click to navigation, a dialog, a preference change or a sign-out flow. The
 * Settings.Group comes from the fragment arguments or, when absent, from the stored login state.
 * The adapter is filled in onCreate and rebuilt after the view exists whenever the auth or
 * unlocked-product LiveData emits. Most account actions pass through the parental gate before
 * navigating via TvHomeActivity, and Rx work lives in compositeDisposable, which is cleared on
 * destroy or when the progress dialog is cancelled.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showLegalDialog
import tv.vhx.dialog.showManageSubscriptionDialog
import tv.vhx.dialog.showNetworkErrorDialog
import tv.vhx.dialog.showQaListPreferencePicker
import tv.vhx.dialog.showSupportDialog
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.dialog.showTvSignOutDialog
import tv.vhx.extension.getStackTag
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvDeleteAccountDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

class TvSettingsGridFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    /**
     * The group on screen. refreshAdapter replaces it only when it is one of the two main-menu
     * groups.
     */
    private lateinit var settings: Settings.Group
    private lateinit var titleTextView: TextView
    /**
     * Holds the device-revocation subscription. Clearing it disposes that request so its callbacks
     * never run.
     */
    internal val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument, or one that is not a Group, falls back to the main menu that matches
        // the current login state.
        settings = (arguments?.getSerializable(KEY_SETTINGS) as? Settings.Group)
            ?: getMainSettings()

        val adapter = Adapter(TvSettingsCardPresenter())
        adapter.addAll(settings.options)
        setAdapter(adapter)

        // A focus zoom of 0 and no focus dimmer, and with a single column the grid behaves as a
        // vertical list.
        gridPresenter = object : VerticalGridPresenter(0, false) {
            init {
                numberOfColumns = 1
            }

            override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
                val holder = super.createGridViewHolder(parent)
                holder.gridView.apply {
                    // Both-edge alignment keeps the first and last cards flush with the edges,
                    // while other focused cards sit 10% from the top.
                    windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE
                    setWindowAlignmentOffsetPercent(10f)
                    setPadding(0, 0, 0, 0)
                    // The spacing is only applied when a context is attached; otherwise the grid
                    // keeps its default spacing.
                    this@TvSettingsGridFragment.context?.resources
                        ?.getDimensionPixelSize(R.dimen.tv_settings_grid_vertical_spacing)?.let {
                            setVerticalSpacing(it)
                        }
                }
                return holder
            }
        }

        onItemViewClickedListener = this

        // Listens for results from child dialogs under "concurrent_view". Only the
        // "manage_devices_signed_out" action is handled, and any other key is ignored.
        childFragmentManager.setFragmentResultListener("concurrent_view", this) { _, bundle ->
            when (bundle.getString("concurrent_action_key")) {
                "manage_devices_signed_out" -> {
                    // Cancelling the progress dialog clears the disposables, which drops the
                    // revoke request so neither success nor error handling follows.
                    val progressDialog = OttDialog.newInstance().showProgress()
                        .setOnCancelListener { compositeDisposable.clear() }

                    // The dialog is shown in doOnSubscribe, so it appears when the request starts.
                    // Both outcomes dismiss it before opening the next dialog.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { progressDialog.show(childFragmentManager, "revoke_devices") }
                        .subscribeBy(
                            onSuccess = {
                                progressDialog.dismiss()
                                showSignOutDialog()
                            },
                            onError = {
                                progressDialog.dismiss()
                                showNetworkErrorDialog(childFragmentManager)
                            }
                        )
                        .addTo(compositeDisposable)
                }
            }
        }
    }

    override fun onDestroy() {
        // Disposes any pending request so its callbacks cannot use childFragmentManager after the
        // fragment is gone.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Wraps the Leanback grid view in a layout that provides the title TextView read in
        // onViewCreated.
        val view = inflater.inflate(R.layout.fragment_settings_grid, container, false) as ViewGroup
        view.addView(super.onCreateView(inflater, container, savedInstanceState))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTextView = view.findViewById(R.id.title)
        // This goes through the setTitle override below, which writes into that TextView.
        title = settings.title

        // Each emission, including the current value delivered on observe, rebuilds the list.
        // Observation stops with the view lifecycle.
        AccessApiClient.authenticatedLiveData.observe(viewLifecycleOwner) {
            refreshAdapter()
        }

        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            refreshAdapter()
        }
    }

    /**
     * Sends titles to the layout's own TextView, so it must not be reached before onViewCreated
     * assigns titleTextView.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Every grid item is cast to Settings, and a non-Settings item would throw. Inside this
        // block, settings means the clicked item, not the field.
        when (val settings = item as Settings) {
            is Settings.ManageAccount -> showParentalGateIfNeeded("TvSettingsFragment.manageAccount") {
                navigateTo(newInstance(settings))
            }
            is Settings.Group -> navigateTo(newInstance(settings))
            is Settings.CompleteRegistration, is Settings.PendingPurchase -> {
                showParentalGateIfNeeded("TvSettingsFragment.resumeAssociation") {
                    navigateTo(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION))
                }
            }
            is Settings.Subscribe, is Settings.RenewSubscription -> {
                showParentalGateIfNeeded("TvSettingsFragment.subscribe") {
                    navigateTo(SubscriptionGateFragment())
                }
            }
            is Settings.SignUp -> {
                // On paid brands, Sign Up leads to the subscription gate and uses the same gate
                // action name as Subscribe.
                if (Branded.isPaid()) {
                    showParentalGateIfNeeded("TvSettingsFragment.subscribe") {
                        navigateTo(SubscriptionGateFragment())
                    }
                } else {
                    showParentalGateIfNeeded("TvSettingsFragment.signUp") {
                        navigateTo(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
                    }
                }
            }
            is Settings.Login -> {
                showParentalGateIfNeeded("TvSettingsFragment.logIn") {
                    navigateTo(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
                }
            }
            is Settings.Logout -> showSignOutDialog()
            is Settings.ManageDevices -> showTvManageDevicesDialog(childFragmentManager)
            is Settings.DeleteAccount -> {
                TvDeleteAccountDialog().show(childFragmentManager, OttDialog.getStackTag())
            }
            is Settings.ManageSubscription -> {
                // Passes null as the source when no subscription info is stored.
                val subSource = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource
                showManageSubscriptionDialog(childFragmentManager, subSource)
            }
            is Settings.Support -> showSupportDialog(this)
            is Settings.Diagnostics -> navigateTo(TVDiagnosticsFragment())
            is Settings.Legal -> showLegalDialog(this)
            is Settings.ContinuousPlayback -> handlePreferenceClick(settings)
            is Settings.LoopVideos -> handlePreferenceClick(settings)
            is Settings.RestorePurchase -> {
                // Acts only when this grid is hosted inside a TvSettingsFragment; otherwise the
                // click does nothing after the gate.
                showParentalGateIfNeeded("TvSettingsFragment.restorePurchase") {
                    (parentFragment as? TvSettingsFragment)?.restorePurchase()
                }
            }
            is Settings.QaOption -> handleQaPreferenceClick(settings)
        }
    }

    /**
     * Does nothing when the host activity is not a TvHomeActivity.
     */
    private fun navigateTo(fragment: Fragment) {
        getHomeActivity()?.let {
            it.navigateToFragment(fragment)
        }
    }

    private fun getHomeActivity(): TvHomeActivity? = activity as? TvHomeActivity

    private fun showParentalGateIfNeeded(actionName: String, action: () -> Unit) {
        ParentalGateInteractor.createParentalGateOrDoAction(getHomeActivity(), actionName) {
            action()
        }
    }

    /**
     * Decided by the stored login flag, not by the AccessApiClient LiveData that triggers
     * refreshes.
     */
    private fun getMainSettings(): Settings.Group = if (VHXApplication.preferences.isLoggedIn) {
        Settings.Main.SignedIn()
    } else {
        Settings.Main.SignedOut()
    }

    private fun handlePreferenceClick(option: Settings.Option) {
        // Boolean preferences are set in place. String preferences also pop the activity back
        // stack, closing the screen that lists them.
        when (option.preference) {
            is Preference.BooleanPreference -> {
                option.preference.setValue.invoke()
            }
            is Preference.StringPreference -> {
                option.preference.setValue.invoke()
                // hack: dismiss the settings fragment with the preferences list
                (activity as? TvHomeActivity)?.supportFragmentManager?.popBackStack()
            }
            else -> {
                TODO("Handle click for other types of preferences")
            }
        }

        // These two preferences change app-wide gating and styling, so the whole activity is
        // recreated to apply them.
        when (option.preference.name) {
            Preference.forceParentalGate.name, Preference.forceCTAsWhiteBackground.name -> {
                (activity as? TvHomeActivity)?.recreate()
            }
        }

        // Rebinds every card so that the displayed preference values are current.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    private fun handleQaPreferenceClick(option: Settings.QaOption) = when (option.preference) {
        is Preference.ListPreference -> {
            // The picker lists names in option order, so the chosen index maps straight back to
            // options[index]. For example, picking the second name runs options[1].setValue.
            val displayNames = option.preference.options.map { it.name }.toTypedArray()
            showQaListPreferencePicker(this, displayNames) { index: Int ->
                option.preference.options[index].setValue.invoke()
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        }
        else -> handlePreferenceClick(option)
    }

    private fun showSignOutDialog() {
        showTvSignOutDialog(this) {
            // After signing out, the app restarts through the activity. If the fragment is
            // detached, it only rebinds the cards.
            VHXApplication.signOut()

            activity?.let {
                VHXApplication.restart(it)
            } ?: run {
                adapter.notifyItemRangeChanged(0, adapter.size())
            }
        }
    }

    private fun refreshAdapter() {
        val adapter = adapter as? Adapter ?: return
        // Only main menus depend on login state, so submenus keep their original options. On a QA
        // server the QA entry is added at the end.
        if (settings is Settings.Main.SignedIn || settings is Settings.Main.SignedOut) {
            settings = getMainSettings()
            adapter.clear()
            adapter.addAll(settings.options)

            if (VHXApplication.isUsingQaServer) {
                adapter.add(Settings.QA)
            }
        }

        // Runs for every refresh, but it only acts on the ManageAccount screen.
        setupSubscriptionAction()

        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    private fun setupSubscriptionAction() {
        // Free brands never show Manage Subscription.
        if (Branded.isFree) return

        // Leaves every screen except ManageAccount unchanged.
        settings.takeIf { it == Settings.ManageAccount } ?: return

        val adapter = adapter as? Adapter ?: return
        if (UserController.isAuthenticated() && UserController.isPaidSubscriber()) {
            // The index check keeps repeated refreshes from adding a second Manage Subscription
            // entry. The entry is placed just before Delete Account.
            if (adapter.indexOf(Settings.ManageSubscription) < 0) {
                adapter.add(adapter.indexOf(Settings.DeleteAccount), Settings.ManageSubscription)
            }
        } else {
            // Removes the entry when the user is not an authenticated paid subscriber, and does
            // nothing if the entry is not present.
            adapter.remove(Settings.ManageSubscription)
        }
    }

    companion object {
        const val KEY_SETTINGS = "key_settings"

        /**
         * Stores the option as a Serializable argument so a recreated fragment reads the same
         * group back in onCreate.
         */
        fun newInstance(settings: Settings): TvSettingsGridFragment {
            return TvSettingsGridFragment().apply {
                arguments = bundleOf(KEY_SETTINGS to settings)
            }
        }
    }
}
