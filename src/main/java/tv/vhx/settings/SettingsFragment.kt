/*
 * Builds the settings screen from the settings XML resource and keeps its rows in step with login,
 * subscription and unsent-receipt state. Most row taps go through ParentalGateInteractor with an
 * event name. When a correct gate answer arrives on answerResultLiveData, the observer set up in
 * onViewCreated maps that same name back to the same navigation. Sub-screens replace the content
 * of settings_container and join the back stack, and each one receives
 * settingsPreferencesActionCallback. Other screens can post to SETTINGS_KEY to reopen a
 * sub-screen. initPreferences and updateSubscribeSettings run again on auth, unlock and visibility
 * changes, so both must be safe to repeat.
 */
package tv.vhx.settings

import android.os.Bundle
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.color.MaterialColors
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.controllers.UserController
import tv.vhx.dialog.openSignOutDialog
import tv.vhx.dialog.showChangeNameDialog
import tv.vhx.extension.signUpLabel
import tv.vhx.extension.getStackTag
import tv.vhx.extension.profileVersionAndEmailSpannable
import tv.vhx.extension.updateListPadding
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.support.ZendeskHelper
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

class SettingsFragment : PreferenceFragmentCompat()
{
    companion object
    {
        // Disables the preference for a second so repeated taps are ignored
        private fun disableMultipleClicksForAWhile(preference: Preference?)
        {
            preference?.let {
                it.setEnabled(false)
                // The delayed re-enable keeps a reference to the preference until it runs, about
                // 1000 ms later. A null preference skips all of this.
                VHXApplication.uiHandler.postDelayed({
                    it.setEnabled(true)
                }, 1000)
            }
        }

        // Several of these values do double duty. "legal", "manage_account" and "restore_purchase"
        // are preference keys and also parental-gate event names matched in the answer observer.
        // "app_settings" and "restore_purchase" are also values read from the SETTINGS_KEY result
        // bundle.
        const val SETTINGS_LEGAL = "legal"
        const val SETTINGS_MANAGE_ACCOUNT = "manage_account"
        const val SETTINGS_RESUME_ASSOCIATION = "SettingsFragment.resumeAssociation"
        const val SETTINGS_SIGN_IN = "SettingsFragment.signIn"
        const val SETTINGS_SIGN_UP = "SettingsFragment.signUp"
        const val SETTINGS_SUBSCRIBE = "SettingsFragment.subscribe"
        const val SETTINGS_SUBSCRIPTION_GATE = "SettingsFragment.subscriptionGate"
        const val SETTINGS_APP = "app_settings"
        const val SETTINGS_KEY = "SettingsFragment.settingsKey"
        const val RESTORE_PURCHASE = "restore_purchase"
    }

    /**
     * Set by a safe cast in onCreatePreferences. If the host is not a HomeActivity it stays null,
     * and every homeActivity?.navigateToFragment call does nothing.
     */
    var homeActivity: HomeActivity? = null
    /**
     * Handed to every sub-settings fragment this screen opens. It receives SHOW_VERSION each time
     * this fragment becomes visible.
     */
    var settingsPreferencesActionCallback: ((settingsPreferenceAction: SettingsPreferenceAction) -> Unit)? = null

    enum class SettingsPreferenceAction
    {
        SHOW_VERSION, HIDE_VERSION
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        // Must be assigned before initPreferences, because the click listeners pass homeActivity
        // to the parental gate.
        homeActivity = activity as? HomeActivity
        addPreferencesFromResource(R.xml.settings)
        updateDisplayName()
        initPreferences()
    }

    /**
     * The string passed to the gate must match the "openAppStorePage" branch in the answer
     * observer. If it does not match, a correct answer opens nothing.
     */
    private val rateAppClicked = Preference.OnPreferenceClickListener { preference: Preference ->
        disableMultipleClicksForAWhile(preference)
        ParentalGateInteractor.createParentalGateOrDoAction(
            homeActivity,
            "ParentalGateInteractor.openAppStorePage"
        ) {
            VHXApplication.openAppPageOnAppStore()
        }

        // Returning false tells the preference library that the click was not consumed.
        false
    }

    /**
     * The factory is called once per open, so each tap gets a new fragment. Its stack tag is used
     * as both the fragment tag and the back-stack name. commitAllowingStateLoss lets the commit
     * run even after state is saved, but a transaction committed that late is not restored.
     */
    private fun openSubSettings(newInstanceFactory: () -> SubSettingsFragment)
    {
        val newInstance = newInstanceFactory()
        newInstance.settingsPreferencesActionCallback = settingsPreferencesActionCallback
        parentFragmentManager.beginTransaction().let {
            it.replace(R.id.settings_container, newInstance, newInstance.getStackTag())
            it.addToBackStack(newInstance.getStackTag())
            it.commitAllowingStateLoss()
        }
    }

    /**
     * preferenceName doubles as the gate event name. Only the names with a matching branch in the
     * answer observer (legal and manage_account) get reopened after a correct answer. Rows that
     * skip the gate, such as qa_settings, open directly.
     */
    private fun setupPreference(preferenceName: String,
                                needsParentalGate: Boolean = true,
                                newInstanceFactory: () -> SubSettingsFragment)
    {
        // If no CustomPreference has this key, findPreference returns null and no listener is
        // attached.
        findPreference<CustomPreference>(preferenceName)?.setOnPreferenceClickListener {

            if (needsParentalGate)
            {
                ParentalGateInteractor.createParentalGateOrDoAction(
                    homeActivity,
                    preferenceName
                ) {
                    openSubSettings(newInstanceFactory)
                }
            }
            else
            {
                openSubSettings(newInstanceFactory)
            }
            true
        }
    }

    private val helpCenterClicked = Preference.OnPreferenceClickListener { preference: Preference ->
        disableMultipleClicksForAWhile(preference)

        ParentalGateInteractor.createParentalGateOrDoAction(
            homeActivity,
            "ParentalGateInteractor.openHelpCenter"
        ) {
            // The action may run after the fragment has detached. With no context, the help center
            // is not opened.
            context?.let {
                ZendeskHelper.openZendeskActivity(it)
            }
        }

        false
    }

    private val displayNameClicked = Preference.OnPreferenceClickListener { preference: Preference ->

        disableMultipleClicksForAWhile(preference)

        // The dialog is prefilled with the stored name, or empty if there is none. The callback
        // captures the new name, so the name is only stored locally in updateNameCallback after
        // the server call succeeds.
        showChangeNameDialog(VHXApplication.preferences.userName ?: "") { name ->
            UserController.updateUserName(name, updateNameCallback(name))
        }
        false
    }

    /**
     * Runs from onCreatePreferences and on every authenticatedLiveData change.
     * setOnPreferenceClickListener replaces any earlier listener, so repeated calls do not stack
     * handlers. Visibility and titles are recomputed from current state each time.
     */
    private fun initPreferences()
    {
        val isLoggedIn = VHXApplication.preferences.isLoggedIn

        findPreference<Preference>("logged_out_account_heading")?.isVisible = !isLoggedIn
        findPreference<Preference>("display_name_label")?.isVisible = isLoggedIn
        findPreference<Preference>("logged_in_account_heading")?.isVisible = isLoggedIn

        setupPreference(SETTINGS_MANAGE_ACCOUNT) { ManageAccountFragment() }
        setupPreference(SETTINGS_LEGAL) { LegalFragment() }
        setupPreference("qa_settings", false) { QaSettingsFragment() }

        // Applied after setupPreference, so the QA row's listener is attached even while the row
        // is hidden.
        findPreference<Preference>("qa_settings")?.isVisible = VHXApplication.isUsingQaServer

        findPreference<CustomPreference>("rate_app")?.setOnPreferenceClickListener(rateAppClicked)
        findPreference<CustomPreference>("help_center")?.setOnPreferenceClickListener(helpCenterClicked)

        findPreference<CustomPreference>("sign_out")?.setOnPreferenceClickListener {
            openSignOutDialog {
                UserController.signOut()
            }
            true
        }

        findPreference<CustomPreference>("log_in")?.setOnPreferenceClickListener {

            ParentalGateInteractor.createParentalGateOrDoAction(
                homeActivity,
                SETTINGS_SIGN_IN
            ) {
                val signInFragment = AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
                homeActivity?.navigateToFragment(signInFragment, signInFragment.getStackTag())
            }

            true
        }

        setUpAppVersion()

        // Shown only to non-subscribers of brands with a restore button and with no unsent receipt
        // pending. updateSubscribeSettings also hides this row whenever a receipt exists.
        findPreference<CustomPreference>(RESTORE_PURCHASE)?.let {
            it.isVisible = !UserController.isSubscriber
                    && Branded.hasRestoreButton
                    && VHXApplication.preferences.unsentReceiptData == null

            it.setOnPreferenceClickListener {

                ParentalGateInteractor.createParentalGateOrDoAction(
                    homeActivity,
                    RESTORE_PURCHASE
                ) {
                    // The restore screen is added into gate_container rather than replacing the
                    // settings content. onResume later removes it by tag.
                    navigateToManageAccountRestoreFragment()
                }
                true
            }
        }

        findPreference<CustomPreference>("sign_up")?.let { preference ->

            preference.isVisible = false.takeIf { isLoggedIn || Branded.disableSignUp } ?: true

            // A pending receipt shows the pending-purchase label, any other receipt shows resume
            // registration, and no receipt falls back to the brand's sign-up label.
            preference.title = VHXApplication.preferences.unsentReceiptData?.let {
                if (it.isPending)
                {
                    VHXApplication.getString(R.string.subscription_tvod_purchase_pending_button)
                }
                else
                {
                    VHXApplication.getString(R.string.subscription_resume_registration_button)
                }
            } ?: run {
                VHXApplication.getString(Branded.signUpLabel)
            }

            preference.setOnPreferenceClickListener {

                // The target is chosen at tap time, so a receipt saved after initPreferences ran
                // is still respected. The tag also serves as the gate event name, and the answer
                // observer builds a new fragment for the same case.
                val (fragment: GateFragment, fragmentTag: String) = VHXApplication.preferences.unsentReceiptData?.let {
                    Pair(
                        AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION),
                        SETTINGS_RESUME_ASSOCIATION
                    )
                } ?: run {
                    if (Branded.isFree)
                    {
                        Pair(
                            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP),
                            SETTINGS_SIGN_UP
                        )
                    }
                    else
                    {
                        Pair(
                            SubscriptionGateFragment(),
                            SETTINGS_SUBSCRIPTION_GATE
                        )
                    }
                }

                ParentalGateInteractor.createParentalGateOrDoAction(
                    homeActivity,
                    fragmentTag
                ) {
                    homeActivity?.navigateToFragment(fragment, fragment.getStackTag())
                }
                true
            }
        }

        findPreference<CustomPreference>("subscribe")
            ?.setOnPreferenceClickListener {

                // SETTINGS_SUBSCRIBE is matched in the answer observer, which waits for the gate
                // to close before opening the subscription gate.
                ParentalGateInteractor.createParentalGateOrDoAction(homeActivity,
                    SETTINGS_SUBSCRIBE) {
                    val subscriptionFragment = SubscriptionGateFragment()
                    homeActivity?.navigateToFragment(subscriptionFragment, subscriptionFragment.getStackTag())
                }
                true
            }

        // Runs after the listener is attached, so the subscribe row's title and visibility come
        // from the current state.
        updateSubscribeSettings()

        // App settings open without any parental gate.
        findPreference<CustomPreference>(SETTINGS_APP)?.setOnPreferenceClickListener {
            openSubSettings { AppSettingsFragment() }
            true
        }
    }

    //region UI
    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // Rotation changes the screen height in pixels, so the version row's visibility is
        // re-evaluated.
        setUpAppVersion()

        updateListPadding(listView, newConfig)
    }

    private fun navigateToManageAccountRestoreFragment()
    {
        parentFragmentManager.beginTransaction().let {
            val restoreFragment = manageAccountRestoreFragment
            it.add(R.id.gate_container, restoreFragment, restoreFragment.getStackTag())
            it.addToBackStack(restoreFragment.getStackTag())
            it.commitAllowingStateLoss()
        }
    }

    /**
     * Each read builds a new instance with the restorePurchase argument set to true. Callers never
     * share one fragment.
     */
    private val manageAccountRestoreFragment: ManageAccountRestoreFragment
        get()
        {
            val fragment = ManageAccountRestoreFragment()
            val bundle = Bundle()
            bundle.putBoolean("restorePurchase", true)
            fragment.arguments = bundle
            return fragment
        }

    private fun setUpAppVersion()
    {
        findPreference<Preference>("app_version")?.let {

            val maxHeightForScrollableSettings = VHXApplication.res
                .getDimensionPixelSize(R.dimen.non_scrollable_settings_max_height)

            // Worked example: if the dimension resolves to 800 px, a 720 px tall screen shows the
            // row, while a 1280 px tall one hides it.
            it.isVisible = screenHeight <= maxHeightForScrollableSettings

            // The title is rebuilt on each call, including after configuration changes.
            it.setTitle(profileVersionAndEmailSpannable())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(MaterialColors.getColor(view, R.attr.appBackground))

        listView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        updateListPadding(listView, VHXApplication.res.configuration)

        // Observed with viewLifecycleOwner, so the subscribe row refreshes whenever unlocked
        // products change while the view exists.
        AccessApiClient.unlockedProductIdsLiveData.observe(
            viewLifecycleOwner,
            Observer { updateSubscribeSettings() }
        )

        // Only correct answers with a non-null eventName act, and unmatched names are ignored. The
        // sign-in, sign-up, resume, subscription gate, subscribe and restore cases wait for the
        // gate to close first. Legal, manage account, help center and app store run immediately.
        ParentalGateInteractor.answerResultLiveData.observe(
            viewLifecycleOwner,
            Observer { answerResult ->
                if (answerResult.isCorrect)
                {
                    answerResult.eventName?.let {
                        when (it)
                        {
                            SETTINGS_LEGAL ->
                            {
                                openSubSettings { LegalFragment() }
                            }

                            SETTINGS_MANAGE_ACCOUNT ->
                            {
                                openSubSettings { ManageAccountFragment() }
                            }

                            SETTINGS_SUBSCRIPTION_GATE ->
                            {
                                navigateToFragment(SubscriptionGateFragment())
                            }

                            SETTINGS_SIGN_IN ->
                            {

                                navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))

                            }

                            SETTINGS_RESUME_ASSOCIATION ->
                            {
                                navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION))
                            }

                            SETTINGS_SIGN_UP ->
                            {
                                navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))

                            }

                            "ParentalGateInteractor.openHelpCenter" ->
                            {

                                context?.let {
                                    ZendeskHelper.openZendeskActivity(it)
                                }
                            }

                            SETTINGS_SUBSCRIBE ->
                            {

                                doActionAfterParentalGateIsClosed {
                                    val subscriptionFragment = SubscriptionGateFragment()
                                    homeActivity?.navigateToFragment(subscriptionFragment, subscriptionFragment.getStackTag())
                                }
                            }

                            RESTORE_PURCHASE ->
                            {

                                doActionAfterParentalGateIsClosed {
                                    navigateToManageAccountRestoreFragment()
                                }
                            }

                            "ParentalGateInteractor.openAppStorePage" ->
                            {
                                VHXApplication.openAppPageOnAppStore()
                            }

                        }
                    }
                }
            }
        )

        // The listener is tied to viewLifecycleOwner. It pops the current back-stack entry first,
        // then opens the screen named by the bundle value stored under the request key.
        parentFragmentManager.setFragmentResultListener(SETTINGS_KEY, viewLifecycleOwner)
        { requestKey, bundle ->

            parentFragmentManager.popBackStack()

            // Any value not listed here, including a missing one, falls through to LegalFragment.
            val newFragment = when (bundle.get(requestKey))
            {
                SETTINGS_APP ->
                {
                    AppSettingsFragment()
                }

                RESTORE_PURCHASE ->
                {
                    manageAccountRestoreFragment
                }

                SETTINGS_MANAGE_ACCOUNT ->
                {
                    ManageAccountFragment()
                }

                else ->
                {
                    LegalFragment()
                }
            }

            // Only SubSettingsFragment targets get the callback and replace settings_container.
            // Any other result goes to navigateToManageAccountRestoreFragment, which builds its
            // own restore fragment.
            if (newFragment is SubSettingsFragment)
            {
                parentFragmentManager.beginTransaction().let {
                    newFragment.settingsPreferencesActionCallback = settingsPreferencesActionCallback
                    it.replace(R.id.settings_container, newFragment, newFragment.getStackTag())
                    it.addToBackStack(newFragment.getStackTag())
                    it.commitAllowingStateLoss()
                }
            }
            else
            {
                navigateToManageAccountRestoreFragment()
            }
        }

        // Refresh preferences when the authentication state changes
        AccessApiClient.authenticatedLiveData.observe(viewLifecycleOwner, {
            // Rebuilds every login-dependent row, including the sign-up title and the restore
            // row's visibility.
            initPreferences()
        })
    }

    /**
     * Defers navigation until the gate is closed. A null homeActivity makes the deferred action do
     * nothing.
     */
    private fun navigateToFragment(fragment: Fragment)
    {
        doActionAfterParentalGateIsClosed {
            homeActivity?.navigateToFragment(fragment, fragment.getStackTag())
        }
    }

    private fun doActionAfterParentalGateIsClosed(action: () -> Unit)
    {
        // parentFragmentManager is passed so the interactor can see the gate in the same manager
        // that these transactions use.
        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(
            parentFragmentManager
        ) {
            action()
        }
    }

    /**
     * The checks run in order and the first match wins. Sign-up disabled or logged out hides the
     * row. An unsent receipt shows a pending or resume title and hides restore. A free brand or an
     * existing subscriber hides the row. A user who never subscribed sees free trial or subscribe.
     * Anyone else sees renew. For example, a logged-in former subscriber of a paid brand with no
     * receipt gets the renew label.
     */
    private fun updateSubscribeSettings()
    {
        val subscribePreference = findPreference<CustomPreference>("subscribe")

        val isLoggedIn = VHXApplication.preferences.isLoggedIn
        val isShowingSubscribe = !Branded.disableSignUp && isLoggedIn

        if (!isShowingSubscribe)
        {
            subscribePreference?.isVisible = false
        }
        else
        {
            if (VHXApplication.preferences.unsentReceiptData != null)
            {
                subscribePreference?.title = VHXApplication.res.getString(
                    VHXApplication.preferences.unsentReceiptData?.let {
                        if (it.isPending)
                        {
                            R.string.subscription_tvod_purchase_pending_button
                        }
                        else
                        {
                            R.string.subscription_resume_registration_button
                        }
                    } ?: run {
                        R.string.subscription_resume_registration_button
                    })

                subscribePreference?.isVisible = true
                findPreference<CustomPreference>(RESTORE_PURCHASE)?.isVisible = false

                return
            }

            if (Branded.isFree || UserController.isSubscriber)
            {
                subscribePreference?.isVisible = false
                return
            }

            if (UserController.neverSubscribed)
            {
                if (Branded.freeTrial)
                {
                    subscribePreference?.title = VHXApplication.res.getString(R.string.subscription_create_account_button_free_trial)
                }
                else
                {
                    subscribePreference?.title = VHXApplication.res.getString(R.string.subscription_subscribe_button)
                }
                subscribePreference?.isVisible = true
                return
            }

            subscribePreference?.title = VHXApplication.res.getString(R.string.subscription_plans_renew_button_amazon)
            subscribePreference?.isVisible = true
        }
    }
    //endregion

    //region Lifecycle
    override fun onResume()
    {
        super.onResume()

        homeActivity?.updateStatusBarColor(true)

        // A new instance is built only to compute the tag. Any restore screen added earlier is
        // removed when settings resumes.
        parentFragmentManager.findFragmentByTag(ManageAccountRestoreFragment().getStackTag())?.let {
            parentFragmentManager.beginTransaction().let { transaction ->
                transaction.remove(it)
                transaction.commitAllowingStateLoss()
            }
        }

        updateDisplayName()

        // Once a PiP error has been recorded, the PiP switch stays hidden on each resume.
        if (VHXApplication.preferences.detectedPipError)
        {
            findPreference<SwitchPreferenceCompat>("pip_mode")?.isVisible = false
        }

        // Routes resume through the same visible path as unhiding: status bar colour, screen
        // event, SHOW_VERSION and the subscribe refresh.
        onHiddenChanged(false)
    }

    override fun onPause()
    {
        super.onPause()

        homeActivity?.updateStatusBarColor(false)
    }

    override fun onHiddenChanged(hidden: Boolean)
    {
        super.onHiddenChanged(hidden)

        // The status bar colour follows visibility: true when shown, false when hidden.
        homeActivity?.updateStatusBarColor(!hidden)

        if (!hidden)
        {
            sendScreenEventIfVisible()
            settingsPreferencesActionCallback?.invoke(SettingsPreferenceAction.SHOW_VERSION)
            updateSubscribeSettings()
        }
    }
    //endregion

    private val screenHeight: Int
        get()
        {
            val displayMetrics = DisplayMetrics()
            // heightPixels follows the current orientation, so the result changes on rotation.
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    /**
     * Also called after a successful name update and on every resume. It re-attaches the same
     * click listener each time.
     */
    private fun updateDisplayName()
    {
        val displayName = VHXApplication.preferences.userName

        findPreference<CustomPreference>("display_name")
            ?.let {

                // A null, empty or whitespace-only name shows the placeholder text, passing true
                // as the second setTitle argument.
                if (displayName.isNullOrBlank())
                {
                    it.setTitle(getString(R.string.general_name_placeholder_text), true)
                }
                else
                {
                    it.setTitle(displayName, false)
                }

                it.setOnPreferenceClickListener(displayNameClicked)
            }
    }

    /**
     * Built per request, capturing the submitted name. When the fragment has no context, neither
     * the error toast nor the local save runs.
     */
    fun updateNameCallback(name: String): LegacyCallback<ResponseBody> = LegacyCallback { error, _ ->
        context?.let {
            if (error != null)
            {
                Toast.makeText(it, it.getString(R.string.profile_form_error), Toast.LENGTH_LONG).show()
            }
            else
            {
                VHXApplication.preferences.userName = name

                updateDisplayName()
            }
        }
    }

    private fun sendScreenEventIfVisible()
    {
        // Posting defers the isShown check until the view's queued work has run. The event is sent
        // only when the view is actually shown, and a null view skips it.
        view?.post {
            val screen = Screen.SETTINGS.takeIf { view?.isShown == true }

            screen?.let {
                AnalyticsClient.sendScreenEvent(it)
            }
        }
    }
}
