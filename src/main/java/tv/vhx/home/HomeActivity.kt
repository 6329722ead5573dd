/*
 * Hosts the main screen. A tab bar switches between four tab fragments, and detail, gate and
 * metadata-search fragments are stacked above them in separate containers, with deep links and
 * navigation requests routed into those containers. On creation it queues a welcome gate and a
 * splash fragment on the back stack, restores the selected tab, and starts list-refresh and badge
 * subscriptions that live until onDestroy. Work started on resume goes into a disposable that is
 * cleared in onStop. navigateToFragment decides whether an existing fragment can be reused or must
 * be popped before navigateTo commits a new transaction, and onBackPressed unwinds the same back
 * stack. Authentication observers are gathered on resume, dropped on pause and notified after
 * sign-in.
 */
package tv.vhx.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.billing.BillingViewModel
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.PurchasesController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.dialog.showSessionEndedDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setMargins
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.navigation.NavigationAnimation
import tv.vhx.navigation.NavigationController
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.tv.home.OttDialog
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService

/**
 * Implements NavigationController so fragments can ask it to navigate. Every fragment push goes
 * through navigateToFragment, which filters and reuses before handing off to navigateTo.
 */
class HomeActivity : VimeoOttPlayerActivity(), NavigationController {

    /**
     * Logged-in state as this activity last saw it. onSignInCompleted reads it before updating it,
     * to decide whether downloads belong to a different user.
     */
    private var isAuthenticated = false
    /**
     * The tab fragments are created once per activity instance. navigateToTab first looks up a
     * fragment tagged with the tab name, so these instances are added only when no fragment with
     * that tag exists yet.
     */
    private val browseFragment = BrowseFragment()
    /**
     * Public so the deep-link intent handling can pass it to DeepLinkHelper.handleIntent.
     */
    val searchFragment = SearchFragment()
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    /**
     * Name of the HomeTabBarItem whose fragment is shown. It is set only in runOnCommit, so it
     * changes once the tab transaction has actually committed. onSaveInstanceState writes it to
     * the saved state.
     */
    private var visibleTabFragmentTag: String? = null
    /**
     * Wall-clock time in milliseconds of the last navigateTo commit. onBackPressed ignores presses
     * that arrive within BACK_DISABLED_DURATION of it.
     */
    private var lastFragmentCommit = 0L

    /**
     * Holds subscriptions started from onResume, navigation calls and fragment-result handlers.
     */
    private val compositeDisposable = CompositeDisposable()
    // Subscriptions made in onCreate last until onDestroy; compositeDisposable is cleared in onStop.
    private val onCreateDisposable = CompositeDisposable()

    /**
     * Looked up by container id on every access, so it is null whenever that fragment is not
     * attached.
     */
    private val homeTabBarFragment: HomeTabBarFragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

    /**
     * Resolved from visibleTabFragmentTag on every access. It is null before the first tab
     * transaction commits.
     */
    private val visibleTabFragment: BaseFragment?
        get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Registered by the video details screen. It is invoked when a concurrent-viewing result asks
     * to try again, or after other devices' tokens have been revoked.
     */
    private var onTryPlayAgainListener: VideoDetailsFragment.OnTryAgainListener? = null

    /**
     * Guards against stacking loading dialogs: showLoadingDialog does nothing while this is
     * non-null.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Kept so that the "manage_devices_cancel" result can show the same dialog again. The
     * try-again and cancel actions set it back to null.
     */
    var concurrentViewingDialog: OttDialog? = null

    /**
     * Animation passed to the most recent launchAccessGate call.
     */
    private var gateFragmentLaunchAnimation: LaunchAnimation? = null
    /**
     * Non-null only on API 33 and above when the notification permission was denied at creation.
     * It is set to null after a grant, which makes showPushPermissionDialogIfNeeded return early
     * from then on.
     */
    private var pushPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Screen recorded when the prompt is launched, so the later accept or close analytics event
     * reports the same screen.
     */
    private var pushPermissionScreen: Screen? = null

    /**
     * Main-looper handler that runs clearNavigationStack's staggered pops and its end action.
     * onSaveInstanceState removes all of its callbacks, so no queued pop runs against saved state.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())

    /**
     * A set, so adding the same observer twice keeps one entry. It is filled on resume and emptied
     * on pause, so onSignInCompleted only reaches observers registered since the last resume.
     */
    private val authenticationObservers: MutableSet<AuthenticationObserver> = mutableSetOf()

    /**
     * Logged-in users never get the welcome gate. Otherwise the brand policy decides, and
     * first_launch shows it only until browsing has been enabled once.
     */
    private val shouldShowWelcomeGate: Boolean
        get() {
            if (VHXApplication.preferences.isLoggedIn) return false
            return when (Branded.welcomeGatePolicy) {
                Branded.WelcomeGatePolicy.never -> false
                Branded.WelcomeGatePolicy.always -> true
                Branded.WelcomeGatePolicy.first_launch -> !VHXApplication.preferences.isBrowsingEnabled
            }
        }

    /**
     * The three theme values below are computed on first use, in updateStatusBarColor, and then
     * cached for the activity's lifetime.
     */
    private val defaultStatusBarColor: Int by lazy { ThemeManager.getStatusBarColor(this) }
    private val settingsStatusBarColor: Int by lazy { ThemeManager.getAppBackgroundColor(this) }
    private val isDefaultStatusBarLight: Boolean by lazy { ThemeManager.isDefaultStatusBarColorLight(this) }

    /**
     * Observes when the refresh token can no longer be used
     */
    private val invalidRefreshTokenObserver = Observer<String> {
        // The emitted string is ignored. The stored token is re-read, and the dialog appears only
        // when its refresh token equals the literal "invalid_token".
        val token = VHXApplication.preferences.privateOAuthToken
        if (token?.refreshToken == "invalid_token") {
            // The first callback goes through signOut, which handles SSO. The second clears the
            // session and restarts the app directly.
            showSessionEndedDialog(
                this,
                { signOut() },
                {
                    VHXApplication.signOut()
                    VHXApplication.restart(this@HomeActivity)
                }
            )
        }
    }

    /**
     * The fragment on top of the back stack, found by the entry's name. This works because
     * navigateTo uses the same string as both the tag and the back stack name. With an empty back
     * stack it falls back to the current tab fragment.
     */
    private val visibleFragment: Fragment?
        get() {
            val backStackCount = supportFragmentManager.backStackEntryCount
            // Same as backStackCount > 0. For example, with entries [welcome, splash] the top name
            // is the splash tag, so the splash fragment is returned.
            return if (backStackCount - 1 >= 0) {
                val tag = supportFragmentManager.getBackStackEntryAt(backStackCount - 1).name
                supportFragmentManager.findFragmentByTag(tag)
            } else {
                visibleTabFragment
            }
        }

    /**
     * Shared object rather than a per-activity instance, which is why resume, destroy and
     * activity-result events are forwarded to it explicitly.
     */
    private val billingViewModel = BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyTheme()
        setContentView(R.layout.activity_home)

        // Draws behind the system bars. The listener gives the container top and bottom margins
        // equal to the status-bar and navigation-bar insets, then passes on insets reduced by
        // those amounts so children don't pad again. For example, top 63 px and bottom 48 px
        // become margins of 63 and 48.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container)) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setMargins(top = statusBarHeight, bottom = navigationBarBottom)
            insets.inset(0, statusBarHeight, 0, navigationBarBottom)
        }

        // The welcome gate is committed before the splash, so the splash entry sits above it on
        // the back stack and is popped first.
        if (shouldShowWelcomeGate)
            showWelcomeGate()

        // Popped again by hideSplashScreenIfVisible once onResume has waited
        // SPLASH_SCREEN_DURATION.
        showSplashScreen()

        // Baseline for the comparison in onSignInCompleted.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // The launch intent may carry a deep link. onDeepLink then clears the navigation stack
        // before opening the target.
        handleIntent(intent, searchFragment)

        // Selects the restored tab or BROWSE, and that selection triggers navigateToTab through
        // the listener set inside.
        setUpTabBar(savedInstanceState)

        // Refreshes my-list data, and errors are only logged. The subscription lives in
        // onCreateDisposable, so it survives stop and start cycles until onDestroy.
        UserController.withMyListManager {
            refresh()
                .subscribe({ }, { error ->
                    debugLog("refresh()", error)
                })
                .addToContainer(onCreateDisposable)
        }

        // With the never policy, browsing is enabled at once. This also makes
        // setupBackStackChangeListener take its delayed branch, because it runs after this line.
        if (Branded.welcomeGatePolicy == Branded.WelcomeGatePolicy.never) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }

        setFragmentResultListeners()
        setupBackStackChangeListener()
        registerForPushNotificationsPermission()
        startDownloadService()
    }

    /**
     * If browsing is not yet enabled, a gate is on screen: the listener waits for the first back
     * stack change after browsing is enabled or the user logs in, calls onFirstDisplay once and
     * removes itself. Otherwise onFirstDisplay runs once the splash duration has passed after
     * resume.
     */
    private fun setupBackStackChangeListener() {
        if (!VHXApplication.preferences.isBrowsingEnabled) {
            supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    if (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn) {
                        supportFragmentManager.removeOnBackStackChangedListener(this)
                        browseFragment.onFirstDisplay()
                    }
                }
            })
        } else {
            // launchWhenResumed suspends the block while the activity is not resumed. The delay
            // matches the one hideSplashScreenIfVisible uses before popping the splash.
            lifecycleScope.launchWhenResumed {
                delay(SPLASH_SCREEN_DURATION)
                browseFragment.onFirstDisplay()
            }
        }
    }

    /**
     * A plain service start throws IllegalStateException when the app may not start background
     * services, so it falls back to a foreground start. Any failure of the fallback is only
     * logged.
     */
    private fun startDownloadService() {
        try {
            try {
                DownloadService.start(this, OfflineVideoDownloadService::class.java)
            } catch (e: IllegalStateException) {
                DownloadService.startForeground(this, OfflineVideoDownloadService::class.java)
            }
        } catch (throwable: Throwable) {
            AnalyticsClient.logException(throwable)
        }
    }

    override fun onStart() {
        super.onStart()
        // Branch is initialised only when the brand has a key. Its callback turns the link's ids
        // into DeepLinkParameters for onDeepLink.
        if (Branded.branchKey != null)
            DeepLinkHelper.initBranch(this) { videoId, collectionId, liveEventId, contextParent ->
                onDeepLink(
                    DeepLinkParameters(
                        videoId = videoId,
                        collectionId = collectionId,
                        liveEventId = liveEventId,
                        contextParent = contextParent
                    )
                )
            }
    }

    override fun onResume() {
        super.onResume()

        // Forwards the lifecycle to the shared billing object.
        billingViewModel.onResume(this)

        // Does nothing once the splash is gone. Otherwise it posts the pop after
        // SPLASH_SCREEN_DURATION.
        hideSplashScreenIfVisible()

        LegacyDatabaseMigration.migrate { }

        // Rebuilds the observer set that onPause emptied.
        registerAuthenticationObservers()

        // Download toasts are allowed only while the activity is resumed, and onPause turns them
        // off again.
        DLManager.setToastAllowed(true)

        // Refreshes permissions on every resume and discards the result. Errors go to analytics,
        // and the subscription is disposed in onStop.
        AccessApiClient.updateUserPermissions()
            .flatMap { permissions -> Single.just(permissions) }
            .flatMap { permissions -> Single.just(permissions) }
            .flatMap { permissions -> Single.just(permissions) }
            .subscribe { _, error ->
                if (error != null) {
                    AnalyticsClient.logException(error)
                }
            }
            .addTo(compositeDisposable)

        // Tied to this lifecycle, so the observer only receives values while the activity is at
        // least started.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)

        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    /**
     * Mirrors onResume: drops observers, blocks download toasts and reports the app as closed.
     */
    override fun onPause() {
        super.onPause()
        unregisterAuthenticationObservers()
        DLManager.setToastAllowed(false)
        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        // Cleared before super.onStop, so resume-scoped requests stop delivering before the
        // activity is stopped.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        // Ends the onCreate subscriptions and detaches the shared billing object.
        onCreateDisposable.clear()
        billingViewModel.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Cancels pending staggered pops and deep-link actions so none run after state is saved.
        // Both values are written under their keys, and CURRENT_TAB_TAG is read back in
        // setUpTabBar.
        popBackStackHandler.removeCallbacksAndMessages(null)
        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
        outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handled before setIntent, and getIntent returns the new intent afterwards.
        handleIntent(intent, searchFragment)
        setIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SsoManager checks the request code. When its sign-out flow completes, the callback signs
        // the user out locally and restarts the app.
        SsoManager.onActivityResult(requestCode) {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Activity-result launchers have to be registered while the activity is being created, so this
     * registers one here and the prompt is launched later by showPushPermissionDialogIfNeeded.
     * Below API 33 the permission is not requested at runtime, so the token is sent immediately.
     * On API 33 and above with the permission already granted, nothing happens here.
     */
    private fun registerForPushNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                    VHXApplication.context, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                pushPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                    // On a grant the launcher is dropped, so later calls never prompt again. On a
                    // denial it is kept for a future request.
                    if (it) {
                        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
                        pushPermissionLauncher = null
                        AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED, pushPermissionScreen)
                    } else {
                        AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_CLOSED, pushPermissionScreen)
                    }
                }
            }
        } else {
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
        }
    }

    /**
     *
     * @param screen in which event was triggered
     * @param userRequest whether to launch the prompt even when a permission rationale should be shown
     * */
    fun showPushPermissionDialogIfNeeded(
        userRequest: Boolean = false, screen: Screen
    ) {
        // A null launcher means the API is below 33, the permission was already granted at
        // creation, or it was granted since.
        if (pushPermissionLauncher == null) return
        // Without an explicit user request, the prompt is skipped whenever the system says a
        // rationale should be shown.
        if (userRequest || !ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            if (Build.VERSION.SDK_INT >= 33) {
                // Stored before launching so the result callback can report the same screen.
                pushPermissionScreen = screen
                AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_TRIGGERED, screen)
                pushPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Synchronized on the activity instance; the tab bar listener and other callers all come here.
     */
    @Synchronized
    fun navigateToTab(homeTabBarItem: HomeTabBarItem) {
        // Finds the tab's fragment by its name tag. An add committed in an earlier transaction may
        // not be visible yet, hence the second lookup after running pending transactions.
        var fragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        if (fragment == null) {
            // Make sure the fragment wasn't just added in a previous transaction
            supportFragmentManager.executePendingTransactions()
            fragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        }

        val currentTabFragment = visibleTabFragment
        // Three cases: no tab shown yet, the same tab selected again, or a switch that hides the
        // current tab.
        val fragmentTransaction: FragmentTransaction? = when {
            currentTabFragment == null ->
                // This is a new activity and no tab bar fragments exist yet
                supportFragmentManager.beginTransaction()

            fragment == currentTabFragment -> {
                // This tab item is already the currently selected fragment so pop the back stack
                currentTabFragment.childFragmentManager.apply {
                    // Popping the first child entry inclusively removes the whole child stack. For
                    // example, [A, B, C] becomes empty. This is skipped after state is saved,
                    // because popping then would throw.
                    if (!isStateSaved) {
                        val count = backStackEntryCount
                        if (count > 0) {
                            popBackStack(getBackStackEntryAt(0).name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }
                }
                // Reselecting the current tab never starts a transaction.
                return
            }

            else -> supportFragmentManager.beginTransaction().hide(currentTabFragment)
        }

        fragmentTransaction?.apply {
            setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            setReorderingAllowed(true)
            // The settings status bar colour is used only for PROFILE. This runs as a posted
            // coroutine, not as part of the transaction.
            updateStatusBarColor(homeTabBarItem == HomeTabBarItem.PROFILE)
            // A fragment already in the manager is just shown. Otherwise the field instance for
            // the tab is added, tagged with the tab name so the lookup above finds it next time.
            if (fragment != null)
                show(fragment)
            else {
                val newFragment: BaseFragment = when (homeTabBarItem) {
                    HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarItem.PROFILE -> profileFragment
                }
                add(R.id.tab_content_container, newFragment, homeTabBarItem.name)
            }
            // visibleTabFragment keeps pointing at the previous tab until this commit actually
            // runs.
            runOnCommit { visibleTabFragmentTag = homeTabBarItem.name }

            // Allows state loss so a tab switch arriving after onSaveInstanceState does not throw.
            commitAllowingStateLoss()
        }
    }

    fun selectTab(homeTabBarItem: HomeTabBarItem) {
        // Goes through the tab bar, which updates its own selection and calls navigateToTab
        // through the listener.
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    fun setOnTryAgainListener(onTryAgainListener: VideoDetailsFragment.OnTryAgainListener) {
        onTryPlayAgainListener = onTryAgainListener
    }

    fun removeOnTryAgainListener() {
        onTryPlayAgainListener = null
    }

    fun signOut() {
        // With SSO, sign-out is finished in onActivityResult. If SsoManager returns no intent,
        // nothing happens.
        if (VHXApplication.preferences.ssoEnabled) {
            val signOutIntent = SsoManager.signOutIntent(this)
            // onActivityResult passes requestCode to SsoManager to finish the sign-out.
            signOutIntent?.let { startActivityForResult(it, SsoManager.SIGN_OUT_REQUEST_CODE) }
        } else {
            VHXApplication.signOut()
            VHXApplication.restart(this@HomeActivity)
        }
    }

    override fun onSessionEnding() {
        // The player view is removed unless a video details fragment is the top visible fragment,
        // since that fragment would still be showing it.
        val videoDetails = findFragment<VideoDetailsFragment>(supportFragmentManager)
        if (videoDetails == null || !isFragmentVisible(videoDetails)) {
            VHXApplication.player.removeVideoPlayer()
        }
        super.onSessionEnding()
    }

    private fun showLoadingDialog() {
        // Reuses the dialog that is already showing instead of stacking a second one.
        if (loadingDialog == null)
            loadingDialog = LoadingDialog.show(this)
    }

    private fun dismissLoadingDialog() {
        // Safe to call repeatedly, because the field is nulled after the dismiss.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Enables browsing, pops one entry if a gate is attached, shows the loading dialog, then
     * clears the whole navigation stack. action runs only after the staggered pops have finished,
     * and each open method dismisses the loading dialog first.
     */
    private fun prepareDeepLink(action: () -> Unit) {
        VHXApplication.preferences.isBrowsingEnabled = true
        findGateFragment()?.let {
            if (it.isAdded) supportFragmentManager.popBackStackAllowingStateLoss()
        }
        showLoadingDialog()
        clearNavigationStack(action)
    }

    /**
     * Precedence is collection plus video, then collection, then video, then live event. For
     * example, with videoId 5 and liveEventId 9 only the video opens. With none of these set it
     * returns false and does nothing.
     */
    fun onDeepLink(deepLinkParameters: DeepLinkParameters? = null): Boolean {
        val collectionId = deepLinkParameters?.collectionId
        val videoId = deepLinkParameters?.videoId
        val liveEventId = deepLinkParameters?.liveEventId
        when {
            collectionId != null && videoId != null -> prepareDeepLink { openCollectionAndVideo(collectionId, videoId) }
            collectionId != null -> prepareDeepLink { openCollection(deepLinkParameters) }
            videoId != null -> prepareDeepLink { openVideo(deepLinkParameters) }
            liveEventId != null -> prepareDeepLink { openLiveEvent(liveEventId) }
            else -> return false
        }
        return true
    }

    private fun openVideo(deepLinkParams: DeepLinkParameters? = null) {
        dismissLoadingDialog()
        // A missing videoId becomes 0L. The tag passed below doesn't matter for videos, because
        // navigateTo replaces it with the class name.
        val fragment = VideoDetailsFragment.newInstance(
            deepLinkParams?.videoId ?: 0L,
            deepLinkParams?.contextParent, deepLinkParams
        )
        navigateToFragment(fragment, deepLinkParams?.videoId.toString())
    }

    private fun openCollection(deepLinkParams: DeepLinkParameters? = null) {
        dismissLoadingDialog()
        // The collection id string becomes the tag and back stack name, which navigateToFragment's
        // back stack walk looks up.
        val fragment =
            CollectionDetailsFragment.newInstance(
                deepLinkParams?.collectionId ?: 0L,
                params = deepLinkParams
            )
        navigateToFragment(fragment, deepLinkParams?.collectionId.toString())
    }

    private fun openCollectionAndVideo(collectionId: Long, videoId: Long) {
        dismissLoadingDialog()
        val fragment = CollectionDetailsFragment.newInstance(
            collectionId = collectionId,
            videoId = videoId
        )
        // The video is passed to the collection screen instead of being pushed as its own
        // fragment.
        navigateToFragment(fragment, collectionId.toString())
    }

    private fun openLiveEvent(liveEventId: Long) {
        dismissLoadingDialog()
        // No tag is passed here; navigateTo tags every video details fragment with its class name
        // anyway.
        val fragment = VideoDetailsFragment.newInstanceForLiveEvent(liveEventId, null)
        navigateToFragment(fragment)
    }

    private fun showWelcomeGate() {
        // Added to the gate container with a fade and put on the back stack, so back or a deep
        // link can pop it like any other gate.
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            val fragment = WelcomeGateFragment()
            add(R.id.gate_container, fragment, fragment.getStackTag())
            addToBackStack(fragment.getStackTag())
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    private fun showSplashScreen() {
        val fragment = SplashScreenFragment()
        supportFragmentManager.beginTransaction().apply {
            LaunchAnimation.FADE.applyToTransaction(this)
            // The fixed tag is used both to find this fragment and to name its back stack entry,
            // which is what the inclusive pop relies on.
            add(R.id.gate_container, fragment, SPLASH_SCREEN_TAG)
            addToBackStack(SPLASH_SCREEN_TAG)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }
    }

    private fun hideSplashScreenIfVisible() {
        // Returns at once if the splash was already popped.
        if (supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG) == null) return
        // Posted on the application's UI handler rather than popBackStackHandler, so
        // onSaveInstanceState does not cancel it. That is why state is re-checked when it runs.
        VHXApplication.uiHandler.postDelayed({
            try {
                // Avoid IllegalStateException by not popping the backstack once the state was saved.
                if (!supportFragmentManager.isStateSaved) {
                    // An inclusive pop by name also removes every entry above the splash. For
                    // example, [welcome, splash, details] becomes [welcome].
                    supportFragmentManager.popBackStack(SPLASH_SCREEN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
            }
        }, SPLASH_SCREEN_DURATION)
    }

    private fun setUpTabBar(savedInstanceState: Bundle?) {
        // The listener is set before the initial selection, so that selection commits the first
        // tab.
        homeTabBarFragment?.also { tabBar ->
            tabBar.setOnTabSelectedListener(::navigateToTab)
            (savedInstanceState?.getString(CURRENT_TAB_TAG)?.let { HomeTabBarItem.findByName(it) }
                    ?: HomeTabBarItem.BROWSE).also {
                tabBar.selectTabItem(it)
            }
            // The LISTS badge is shown only when the stream emits true and the Lists tab's offline
            // sub-tab is not the one currently showing. Errors are logged and the subscription
            // lasts until onDestroy.
            HomeTabBarItem.LISTS.let { tabBarItem ->
                NotificationBadgeManager.getBadgeObservable(tabBarItem)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeBy(
                        onError = { AnalyticsClient.logException(it) },
                        onNext = {
                            val isOfflineTabSelected =
                                (visibleTabFragment as? ListsFragment)?.selectedTab == ListsPagerAdapter.Tab.OFFLINE
                            if (!isOfflineTabSelected && it) {
                                tabBar.showNotificationBadge(tabBarItem)
                            } else {
                                tabBar.hideNotificationBadge(tabBarItem)
                            }
                        }
                    )
                    ?.addToContainer(onCreateDisposable)
            }
        }
    }

    // Pops every back stack entry, staggering the pops by the details fragments on screen,
    // then runs endAction once all pops are done
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        // One 250 ms offset per video or collection details fragment in the manager, in reverse
        // order.
        val offsets = with(supportFragmentManager) {
            fragments.filter {
                it is VideoDetailsFragment || it is CollectionDetailsFragment
            }.asReversed().map {
                if (it is VideoDetailsFragment || it is CollectionDetailsFragment) 250L else 0L
            }
        }
        with(supportFragmentManager) {
            repeat(backStackEntryCount) {
                // The first pop runs immediately. Pop number i waits offsets[i], or 0 when there
                // are fewer details fragments than entries. For example, with 3 entries and 2
                // details fragments the delays are 0, 250 and 0, and endAction runs at 500.
                val postDelay = if (it == 0) 0L else offsets.getOrElse(it) { 0L }
                popBackStackHandler.postDelayed({ popBackStackAllowingStateLoss() }, postDelay)
            }
        }
        // endAction waits the sum of all offsets, which is never shorter than the longest pop
        // delay, since each delay is one of the summed offsets. With no details
        // fragments it is posted with 0 delay, after the already-posted pops on the same handler.
        popBackStackHandler.postDelayed({ endAction() }, offsets.sum())
    }

    private fun handleIntent(intent: Intent, searchFragment: SearchFragment) {
        // DeepLinkHelper calls back into onDeepLink when the intent carries a link.
        DeepLinkHelper.handleIntent(intent, searchFragment, ::onDeepLink)
    }

    @Deprecated("Use a Router and a [NavigationController] to launch gates")
    fun launchAccessGate(
        launchAnimation: LaunchAnimation = LaunchAnimation.FADE,
        forFreeContent: Boolean = false
    ) {
        // When sign-up is disabled, a logged-in user gets the subscription-expired dialog instead
        // of any gate.
        if (Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
            val dialog = getSubscriptionExpiredDialog()
            dialog.show(supportFragmentManager)
            return
        }
        gateFragmentLaunchAnimation = launchAnimation
        // Logged-out users get the sign-up auth gate for free content, or the roadblock otherwise.
        // Logged-in users with no unsent receipt get the subscription gate.
        val fragment: GateFragment = when {
            !VHXApplication.preferences.isLoggedIn -> if (forFreeContent) {
                AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP)
            } else {
                RoadblockGateFragment()
            }

            VHXApplication.preferences.unsentReceiptData == null -> SubscriptionGateFragment()
            // There is unsent receipt data, so let the user resume linking their subscription.
            else -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
        }

        // navigateToFragment may drop this fragment if another gate is already present.
        navigateToFragment(fragment, fragment.getStackTag(), launchAnimation.animationArray)
    }

    private fun findGateFragment(): GateFragment? {
        // Gates being removed are ignored, so a gate that is mid-pop does not block a new one.
        return supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }
    }

    fun launchSubscriptionGateIfNeeded(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
        // Does nothing for logged-out users. The check runs when the permissions refresh finishes,
        // whether it succeeded or failed, and it is disposed in onStop.
        if (VHXApplication.preferences.isLoggedIn) {
            AccessApiClient.updateUserPermissions()
                .subscribe { _, _ ->
                    if (UserController.isSubscriber) {
                        if (!Branded.disableSignUp)
                            launchAccessGate(launchAnimation, forFreeContent = false)
                        else {
                            val dialog = getSubscriptionExpiredDialog()
                            dialog.show(supportFragmentManager)
                        }
                    }
                }
                .addTo(compositeDisposable)
        }
    }

    /**
     * Identity comparison against the top back stack fragment, or the current tab when the back
     * stack is empty.
     */
    fun isFragmentVisible(fragment: Fragment) = fragment == visibleFragment

    /**
     * Walks the back stack from the top down, skipping entries whose fragment is missing, is not a
     * BaseFragment, or is the given fragment. It returns the first other one, or the tab fragment
     * once the stack is exhausted. For example, with [gate, X] and fragment X, it returns the
     * gate.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        return if (startIndex >= 0) {
            val tag = supportFragmentManager.getBackStackEntryAt(startIndex).name
            val nextFragment = supportFragmentManager.findFragmentByTag(tag) as? BaseFragment
            if (nextFragment == null || nextFragment == fragment) {
                findFragmentBehind(fragment, startIndex - 1)
            } else {
                nextFragment
            }
        } else {
            visibleTabFragment
        }
    }

    override fun onBackPressed() {
        // Ignore back presses right after a fragment transaction was committed.
        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return
        }

        val backStackCount = supportFragmentManager.backStackEntryCount
        val metadataSearchFragment =
            supportFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)

        // The top entry's fragment gets the first chance to consume back. Its authentication
        // observer is unregistered whether or not it consumed the press.
        if (backStackCount > 0) {
            val tag = supportFragmentManager.getBackStackEntryAt(backStackCount - 1).name
            val currentFragment = supportFragmentManager.findFragmentByTag(tag)
            val isBackHandled = (currentFragment as? BaseFragment)?.onBackPressed() ?: false
            (currentFragment as? AuthenticationObserver)?.run {
                unregisterAuthenticationObserver(this)
            }
            if (!isBackHandled) {
                // Leaving the roadblock with back counts as choosing to browse, so the gate is not
                // forced again.
                if (currentFragment is RoadblockGateFragment) {
                    VHXApplication.preferences.isBrowsingEnabled = true
                }
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        } else if (metadataSearchFragment != null) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(0, R.anim.push_down_out, 0, 0)
                .remove(metadataSearchFragment)
                .commit()
        } else {
            (visibleFragment as? BaseFragment)?.let {
                if (it.onBackPressed()) return
            }
            finish()
        }
    }

    private fun setFragmentResultListeners() {
        // Dialogs post results under "concurrent_view", and the action is read from
        // "concurrent_action_key". The listener is bound to this activity's lifecycle.
        supportFragmentManager.setFragmentResultListener("concurrent_view", this) { _, bundle ->

            when (bundle.getString("concurrent_action_key")) {
                "action_manage_devices" -> {
                    showManageDevicesDialog(this)
                }

                "action_try_again" -> {
                    concurrentViewingDialog = null
                    onTryPlayAgainListener?.onTryPlayAgain()
                }

                "action_cancel" -> {
                    concurrentViewingDialog = null
                }

                "device_count" -> {
                    // A device count of -1 is treated as absent and passed on as null.
                    val deviceCount = bundle.getInt("device_count", -1)
                        .takeIf { deviceCount -> deviceCount != -1 }

                    val videoId = bundle.getLong("video_id")
                    val isTrailer = bundle.getBoolean("is_trailer")

                    // For a trailer, the source fragment's entry is popped inclusively before the
                    // dialog is shown.
                    if (isTrailer) {
                        bundle.getString("source_tag")?.let { sourceTag ->
                            supportFragmentManager.popBackStack(sourceTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }

                    val dialog = OttDialog.newInstanceForConcurrentDialog(
                        deviceCount,
                        videoId,
                        isTrailer
                    )

                    // The field is updated even when an equally tagged dialog is already showing
                    // and this one is not shown.
                    concurrentViewingDialog = dialog

                    if (supportFragmentManager.findFragmentByTag(dialog.getStackTag()) == null) {
                        dialog.show(supportFragmentManager, dialog.getStackTag())
                    }
                }

                "manage_devices_signed_out" -> {

                    // Revoke the tokens of the user's other devices.

                    AccessApiClient.revokeOtherDevicesToken()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = { error -> debugLog("revokeOtherDevicesToken()", error) },
                            onSuccess = {
                                concurrentViewingDialog = null
                                onTryPlayAgainListener?.onTryPlayAgain()
                            }
                        )
                        .addTo(compositeDisposable)
                }

                "manage_devices_cancel" -> {
                    // Shows the stored dialog again when the user backs out of device management.
                    concurrentViewingDialog?.run {
                        show(supportFragmentManager, getStackTag())
                    }
                }
            }
        }
    }

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // Starts the resolved intent. Each error branch ends in a successful Single, so the bare
        // subscribe receives errors only if that branch itself fails.
        asyncIntent
            .map { startActivity(it) }
            .onErrorResumeNext {
                when (it) {
                    is ExtraFileController.ExtraFileAccessDeniedException ->
                        GateAction.Factory(BrandInteractor.getSiteApiClient())
                            .from(it.accessDenied)
                            .map { action -> action.toNavigationTarget(it) }
                            .map { target -> navigateTo(target) }
                    is ActivityNotFoundException -> {
                        VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                        Single.just(Unit)
                    }
                    else -> {
                        // Other errors are reported only when the device is online. Offline, the
                        // user gets the connection toast instead.
                        if (ConnectivityHelper.hasNetworkAccess) {
                            AnalyticsClient.logException(it)
                        } else {
                            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                        Single.just(Unit)
                    }
                }
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    override fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String?,
        overrideAnimations: IntArray?
    ) {
        // Any pushed screen resets the status bar to the default colour.
        updateStatusBarColor(false)

        var animations = overrideAnimations
        if (destination is GateFragment) {
            // Only a parental gate may stack on top of an existing gate. Any other gate is
            // silently dropped.
            if (findGateFragment() != null && destination !is ParentalGateFragment) {
                // Don't add gate fragments if one exists and the gate fragment is not a parental gate fragment
                return
            }
            // Gates fade in unless the caller passed animations.
            animations = overrideAnimations ?: NavigationAnimation.Fade.getAnimationResources()
        }

        billingViewModel.refreshUnsentReceiptData()

        val isVideo = destination is VideoDetailsFragment
        // A visible video fragment reuses itself with the new arguments and no transaction.
        // Otherwise any existing video entry, tagged by class name, is popped, so that only one
        // video details fragment exists.
        if (isVideo) {
            // If a VideoDetailsFragment is already visible, load the video without committing the fragment
            with(visibleFragment) {
                if (this is VideoDetailsFragment) {
                    destination.arguments?.run {
                        loadVideoFromBundle(this)
                    }
                    return
                } else {
                    with(supportFragmentManager) {
                        findFragmentByTag(VideoDetailsFragment::class.java.name)?.let {
                            popBackStack(VideoDetailsFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }
                }
            }
        } else if (destination is MetadataSearchFragment) {
            val metadataSearchFragment =
                supportFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)
            // An existing metadata search fragment only has its arguments replaced, and no
            // transaction is committed.
            if (metadataSearchFragment is MetadataSearchFragment) {
                // Allow the current MetadataSearchFragment to display different metadata
                destination.arguments?.run {
                    metadataSearchFragment.arguments = this
                }
                return
            }
        } else if (destination is CollectionDetailsFragment) {
            with(supportFragmentManager) {
                // Scans from the top of the back stack. The first collection fragment not hidden
                // by forceHideDetails loads the new collection, and any video details entry is
                // popped with an async pop.
                for (index in backStackEntryCount - 1 downTo 0) {
                    val backStackFragment = findFragmentByTag(getBackStackEntryAt(index).name)
                    if (backStackFragment is CollectionDetailsFragment
                        && !backStackFragment.forceHideDetails
                    ) {
                        // If a CollectionDetailsFragment is already in the back stack, load the collection
                        // without committing the fragment
                        destination.arguments?.run {
                            backStackFragment.loadCollection(this)
                        }
                        popBackStack(
                            VideoDetailsFragment::class.java.name,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                        return
                    }
                }
                // With no reusable collection, video details is popped synchronously, so it is
                // gone before the new fragment is added.
                popBackStackImmediate(
                    VideoDetailsFragment::class.java.name,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
        } else if (destination is TvodDetailsFragment) {
            // Find and pop any existing TvodDetailsFragment.
            val currentFragment = with(supportFragmentManager.fragments) {
                // The last TvodDetailsFragment in the manager's fragment list.
                filterIsInstance<TvodDetailsFragment>().lastOrNull()
            }
            currentFragment?.run {
                // The same tag pops back to that entry with flags 0, keeping it. A different tag
                // pops it inclusively before the new one is pushed.
                if (tag == fragmentTag) {
                    // Same destination: pop back to it and keep it instead of adding a new one.
                    supportFragmentManager.popBackStack(tag, 0)
                    return
                } else {
                    supportFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }

        // Check network connectivity, but not on MetadataSearchFragment.
        if (destination is MetadataSearchFragment || ConnectivityHelper.hasNetworkAccess) {
            navigateTo(destination, fragmentTag, animations)
        } else {
            if (!isVideo) {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            } else {
                // Without arguments nothing happens. Otherwise the "videoId" argument decides
                // whether a completed download allows opening the video offline.
                val arguments = destination.arguments ?: return
                val videoId = arguments.getLong("videoId")
                offlineContentApi.hasCompleted(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { AnalyticsClient.logException(it) },
                        onSuccess = { hasOfflineVideo ->
                            if (hasOfflineVideo == true) {
                                navigateTo(destination, fragmentTag, animations)
                            } else {
                                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                            }
                        }
                    ).addToContainer(compositeDisposable)
            }
        }
    }

    private fun navigateTo(
        destination: Fragment,
        fragmentTag: String? = null,
        overrideAnimations: IntArray? = null
    ) {
        // Skip the fragment transaction when the activity is finishing.
        if (isFinishing) return

        // The container is chosen by type: gates, metadata search, and everything else goes to
        // details.
        val container = when (destination) {
            is GateFragment -> R.id.gate_container
            is MetadataSearchFragment -> R.id.metadata_search_container
            else -> R.id.details_container
        }

        supportFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)

            // If an animations was not provided use the defaults
            val animations = overrideAnimations ?: DEFAULT_NAV_ANIMATIONS

            val isVideo = destination is VideoDetailsFragment
            // Index 2 is the pop-enter animation. A video screen always uses the fast fade for it,
            // whatever was passed.
            val enterAnimation = if (isVideo) R.anim.fade_in_fast else animations[2]
            setCustomAnimations(
                animations[0],
                animations[1],
                enterAnimation,
                animations[3]
            )
            // Stamped before commit, to feed the back-press guard in onBackPressed.
            lastFragmentCommit = System.currentTimeMillis()

            (destination as? AuthenticationObserver)?.run {
                // The observer is added only to the in-memory set. onPause clears it, and onResume
                // re-adds whatever AuthenticationObserver fragments are then in the manager.
                registerAuthenticationObserver(this)
            }
            // The tag doubles as the back stack name, which visibleFragment and findFragmentBehind
            // rely on.
            val updatedTag = if (isVideo) VideoDetailsFragment::class.java.name else fragmentTag
            add(container, destination, updatedTag)

            // Metadata search overlays its own container without a back stack entry, so it neither
            // hides nor is popped by back.
            val addToBackStack = destination !is MetadataSearchFragment
            if (addToBackStack) addToBackStack(updatedTag)

            visibleFragment?.let {
                // A TvodGateFragment is added over the current screen without hiding it.
                if (destination !is TvodGateFragment && addToBackStack) hide(it)
            }

            commitAllowingStateLoss()
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // The dialog's class name is its tag.
        dialog.show(supportFragmentManager, dialog::class.java.name)
    }

    private fun registerAuthenticationObservers() {
        // Every current AuthenticationObserver fragment, plus listsFragment even when it has not
        // been added.
        val observers = supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>()
        authenticationObservers.addAll(observers)
        registerAuthenticationObserver(listsFragment)
    }

    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.add(authenticationObserver)
    }

    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.remove(authenticationObserver)
    }

    private inline fun <reified T : Fragment> findFragment(manager: FragmentManager): T? {
        // Searches only this manager's direct fragments, not child managers, and skips fragments
        // being removed.
        return manager.fragments.firstOrNull { fragment ->
            fragment is T && !fragment.isRemoving
        } as? T
    }

    fun onSignInCompleted() {
        // Clear the downloads only when a different user signs in.
        if (!isAuthenticated && VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
            DLManager.clearDownloads()
        }

        // Resume all downloads.
        DLManager.resumeAllDownloads()

        // Updated before the post, so observers receive the new value.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Notifies on a later main-loop pass. Only observers present in the set at that moment are
        // called.
        VHXApplication.uiHandler.post {
            authenticationObservers.forEach {
                it.onAuthenticateStateChanged(isAuthenticated)
            }
        }
    }

    fun setUpMediaRouteButton(menu: Menu, id: Int) {
        // The cast button is set up only when Play Services reports SUCCESS and the menu item's
        // action view is a MediaRouteButton. Any exception is only logged.
        try {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val playServices = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
            if (playServices == ConnectionResult.SUCCESS) {
                (menu.findItem(id).actionView as? MediaRouteButton)?.apply {
                    CastButtonFactory.setUpMediaRouteButton(context, menu, id)
                }
            }
        } catch (e: Exception) {
            debugLog("setUpMediaRouteButton()", e)
        }
    }

    /**
     * Replaces the cast playlist of the player service, if there is one.
     *
     * @param playlist the videos to cast
     */
    fun setCastPlaylist(playlist: List<OttVideo>) {
        // Does nothing without a player service. Otherwise the existing list is refilled in place.
        getPlayerService()?.apply {
            castPlaylist.clear()
            castPlaylist.addAll(playlist)
        }
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        getPlayerService()?.registerBluetoothMediaSessionHandler(handler)
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        getPlayerService()?.unregisterBluetoothMediaSessionHandler(handler)
    }

    /**
     * Action bar height plus the mini controller's height while it is visible, or the action bar
     * height alone otherwise. For example, 56 + 64 gives 120.
     */
    fun getTabBarHeight() =
        (supportFragmentManager.findFragmentById(R.id.castMiniController)?.view?.let {
            if (it.visibility == View.VISIBLE) Device.getActionBarHeight() + it.height else null
        } ?: Device.getActionBarHeight())

    private fun fetchPurchases() {
        // Requests the TVOD items on the main thread. Only errors are acted on, by logging them.
        val purchasedTvodCountBeforeFetch = PurchasesController.purchasedTvodsCount()
        PurchasesController.tvodItems()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { AnalyticsClient.logException(it) },
                onSuccess = { }
            )
            .addTo(compositeDisposable)
    }

    override fun onSessionStarted() {
        super.onSessionStarted()
        // Starting or ending a cast session can change the mini controller, so the tab fragment
        // recomputes its layout for the height getTabBarHeight reports.
        visibleTabFragment?.onTabBarHeightChanged()
    }

    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    fun updateStatusBarColor(useSettingsStatusBarColor: Boolean) {
        // Launched on Main through lifecycleScope, so it is cancelled with the activity.
        // runCatching swallows any failure from the window calls.
        lifecycleScope.launch(Dispatchers.Main) {
            window?.run {
                runCatching {
                    statusBarColor = if (useSettingsStatusBarColor) settingsStatusBarColor else defaultStatusBarColor
                    // Status bar icons follow the user's light-theme preference on settings
                    // screens, and the computed flag for the default colour.
                    WindowInsetsControllerCompat(this, decorView)
                        .isAppearanceLightStatusBars =
                        if (useSettingsStatusBarColor) VHXApplication.preferences.useLightTheme else isDefaultStatusBarLight
                }
            }
        }
    }

    companion object {
        private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"
        /**
         * Bundle key for the visible tab tag; the string differs from the constant's name.
         */
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        const val CONTEXT_PARENT_ID_EXTRA = "context_id_extra"
        const val CONTEXT_PARENT_TYPE_EXTRA = "context_type_extra"
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_LIVE_EVENT_EXTRA = "LaunchLiveEventExtra"

        /**
         * Mutable at runtime. It controls both the splash pop delay and the delay before
         * browseFragment.onFirstDisplay.
         */
        var SPLASH_SCREEN_DURATION = 1500L
        var DISMISS_SPLASH_DELAY = 400L

        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L

        /**
         * Length of the window in milliseconds after a navigateTo commit during which back presses
         * are ignored.
         */
        private const val BACK_DISABLED_DURATION = 500L

        // (DefaultEnter, DefaultExit, PopEnter, PopExit)
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out)
    }
}
