/*
 * Runs the TV home screen. It hosts TvHomeFragment as its content and turns deep links into API
 * fetches that empty the fragment back stack before the target opens. It stacks fragments by
 * hiding the visible ones and adding or showing the destination, and it sends key and motion
 * events to the top fragments first. On each resume it refreshes permissions, the list and
 * purchases. compositeDisposable holds the fetch and resume subscriptions until onStop,
 * loadingDialog lives from the deep-link preparation until a fetch callback runs, and
 * popBackStackHandler runs the timed back-stack pops.
 */
package tv.vhx.tv.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.showForcedSignOutError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.BaseTvActivity
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

class TvHomeActivity : BaseTvActivity(), NavigationController {

    /**
     * Receives onResume and onActivityResult so billing can follow this activity's lifecycle and
     * results.
     */
    private val billingViewModel = BillingViewModel
    /**
     * Bound to the main looper, so the timed pops and end actions in clearNavigationStack run on
     * the UI thread.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * Null while no dialog is showing; showLoadingDialog checks it so only one dialog exists at a
     * time.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * onStop only clears this, so later onResume and deep-link calls can add new subscriptions to
     * it.
     */
    private var compositeDisposable = CompositeDisposable()

    companion object {
        // The order matches setCustomAnimations: enter, exit, pop enter, pop exit.
        val NAV_ANIMATIONS = intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in_fast, R.anim.fade_out_fast)

        // dismissSplashScreen uses SPLASH_ANIM_DELAY as the fade length and SPLASH_SCREEN_DURATION
        // as the start delay: with 400 and 3000, the splash starts fading at 3000 ms and is
        // removed at about 3400 ms.
        var SPLASH_ANIM_DELAY : Long = 400
        var SPLASH_SCREEN_DURATION : Long = 3000
        var CLOSE_DETAILS_DELAY : Long = 500
    }

    /**
     * Null whenever the content fragment is not a TvHomeFragment, so callers use safe calls.
     */
    private val homeFragment: TvHomeFragment? get() = contentFragment as? TvHomeFragment

    override fun onStart() {
        super.onStart()
        // Runs on every start, but it only animates while the splash view is still attached and
        // visible.
        dismissSplashScreen()
    }

    override fun instantiateContentFragment(): Fragment? {
        return TvHomeFragment()
    }

    /**
     * Returns true when the parameters name a target it can open, and false for null parameters or
     * no usable id. The branches are checked in order, so collectionId 5 with videoId 9 takes the
     * collection-and-video branch, not the collection branch.
     */
    fun onDeepLink(deepLinkParameters: DeepLinkParameters? = null): Boolean {
        // Resets navigation and shows the loading dialog before running the deep link action
        fun prepareAnd(action: () -> Unit) {
            // Each branch goes through prepareAnd. The reset and the loading dialog happen before
            // the fetch starts, and the fetch callbacks later dismiss the dialog.
            VHXApplication.preferences.isBrowsingEnabled = true
            if (findGateFragment()?.isAdded == true) {
                // Pops an active gate before clearNavigationStack counts the back stack entries.
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
            clearNavigationStack()
            showLoadingDialog()
            action()
        }

        val collectionId = deepLinkParameters?.collectionId
        val videoId = deepLinkParameters?.videoId
        val contextParent = deepLinkParameters?.contextParent
        val liveEventId = deepLinkParameters?.liveEventId
        when {
            (collectionId != null) && (videoId != null) -> {
                prepareAnd { fetchAndOpenCollectionAndVideo(collectionId, videoId, contextParent) }
            }

            collectionId != null -> { // Deep link to a collection
                prepareAnd { fetchAndOpenCollection(collectionId, contextParent) }
            }

            videoId != null -> {
                // Passes the whole parameter set because the video open action is built from the
                // link, not only from its id.
                prepareAnd { fetchAndOpenVideo(deepLinkParameters) }
            }

            liveEventId != null -> {
                prepareAnd { fetchAndOpenLiveEvent(liveEventId) }
            }

            else -> return false
        }
        return true
    }

    /**
     * The link is handled before setIntent, so getIntent returns the new intent only after
     * onDeepLink has run.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null) // saved state is ignored so the fragment list starts fresh
        // Sends the install event only when the preferences report a first launch.
        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }
        // A launch intent that carries a deep link is routed through onDeepLink here, just as in
        // onNewIntent.
        handleIntent(intent)
        // Both models are scoped to the activity through viewModels, and refresh is started once
        // per create.
        val browseViewModel by viewModels<TvBrowseViewModel>()
        browseViewModel.refresh()
        val libraryViewModel by viewModels<TvLibraryViewModel>()
        libraryViewModel.refresh()
    }

    private fun handleIntent(intent: Intent) {
        DeepLinkHelper.handleIntent(intent, null) { onDeepLink(it) }
    }

    /**
     * Safe to call repeatedly; setting the field to null lets showLoadingDialog create a new
     * dialog later.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * When deepLinkParameters is null nothing is fetched. A missing videoId is requested as 0.
     */
    private fun fetchAndOpenVideo(deepLinkParameters: DeepLinkParameters? = null) {
        deepLinkParameters?.let { link ->
            BrandInteractor.getSiteApiClient()
                    .video(link.videoId ?: 0)
                    .get()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ nonNullVideo ->
                        dismissLoadingDialog()
                        // The fetched video is not used here; a successful fetch only leads to a
                        // second stack clear whose end action opens the link.
                        clearNavigationStack(fetchAndOpenVideoAction(this, link, deepLinkParameters))
                    }, { nonNullError ->
                        dismissLoadingDialog()
                        // Failures are only logged and the dialog is closed, so the user stays on
                        // the emptied stack.
                        debugLog("API Error: ${nonNullError.message}")
                    })
                    .addToContainer(compositeDisposable)
        }
    }

    /**
     * Unlike the other fetches, this one passes the REMOTE fetch priority strategy.
     */
    private fun fetchAndOpenLiveEvent(liveEventId: Long) {
        BrandInteractor.getSiteApiClient()
            .liveEvent(liveEventId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ liveEvent ->
                dismissLoadingDialog()
                // Nothing opens when the live event or its latestVideo is null, but the dialog has
                // already been dismissed.
                liveEvent?.latestVideo?.let { latestVideo ->
                    clearNavigationStack(fetchAndOpenLiveEventAction(this, latestVideo))
                }
            }, { nonNullError ->
                dismissLoadingDialog()
                debugLog("API Error: ${nonNullError.message}")
            })
           .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollection(collectionId: Long, contextParent: ContextParent?) {
        BrandInteractor
                .getSiteApiClient()
                .collection(collectionId)
                .get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ nonNullCollection ->
                    dismissLoadingDialog()
                    // The collection is fetched only to reach the success path; the action
                    // receives the id and contextParent.
                    clearNavigationStack(fetchAndOpenCollectionAction(this, contextParent, collectionId))
                }, { nonNullError ->
                    dismissLoadingDialog()
                    debugLog("API Error: ${nonNullError.message}")
                })
                .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long, contextParent: ContextParent?) {
        BrandInteractor
                .getSiteApiClient()
                .collection(collectionId)
                .get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ nonNullCollection ->
                    dismissLoadingDialog()
                    // The video id reaches the action unchanged; only the collection is fetched.
                    clearNavigationStack(fetchAndOpenCollectionAndVideoAction(this, collectionId, videoId, contextParent))
                }, { nonNullError ->
                    dismissLoadingDialog()
                    debugLog("API Error: ${nonNullError.message}")
                })
                .addToContainer(compositeDisposable)
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                                 Helper functions
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        // Posts one pop per back stack entry and then endAction. Playback and collection
        // fragments, top first, each give a 250 ms wait. Entry 0 pops at once, entry i waits
        // waitTimes[i] if that index exists and otherwise 0, and every delay counts from now.
        // Example: 3 entries with fragments [playback, collection] give waitTimes [250, 250], so
        // the pops run at 0, 250 and 0 ms, and endAction runs at 500 ms.
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        val fragments = supportFragmentManager.fragments.filter { it is TvPlaybackFragment || it is CollectionDetailsFragment }.asReversed()
        val waitTimes = fragments.map { fragment -> when (fragment) { // wait times are computed before popping
            is TvPlaybackFragment -> 250L
            is CollectionDetailsFragment -> 250L
            else -> 0L
        } }
        for (index in 0 until backStackEntryCount) {
            val waitTime = when (index) {
                0 -> 0L // do not wait to pop first fragment
                in 0..waitTimes.lastIndex -> waitTimes[index]
                else -> 0L
            }
            popBackStackHandler.postDelayed({
                // Allowing state loss lets these delayed pops run even after the activity state
                // has been saved.
                supportFragmentManager.popBackStackAllowingStateLoss()
            }, waitTime)
        }
        // The end action waits for the sum of all waits, which is never shorter than the longest
        // pop delay.
        popBackStackHandler.postDelayed({
            endAction()
        }, waitTimes.sum())
    }

    private fun findGateFragment(): GateFragment? {
        // Skips gates that are already being removed, so onDeepLink does not pop for a gate that
        // is leaving anyway.
        return supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }
    }

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    /**
     * Restores focus after fragments resume. The top fragment is the last one that is not hidden.
     * If it already holds focus, nothing changes; otherwise focus is cleared in every other
     * fragment and requested on its root view. Returns early when there are no fragments or all
     * are hidden.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()

        val fragments = supportFragmentManager.fragments

        val topFragment = fragments.lastOrNull { !it.isHidden } ?: return

        if (topFragment.view?.findFocus() != null) {
            return
        }

        fragments.filterNot { it == topFragment }
                .mapNotNull {
                    it.view?.findFocus()?.clearFocus()
                }

        topFragment.view?.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Passes the activity itself so billing handling is tied to this resume.
        billingViewModel.onResume(this)
        
        // This observer is tied to the lifecycle and replaces the one of the previous resume. The
        // sign-out error shows only when the stored refresh token is marked invalid.
        RestClient.invalidRefreshTokenLiveData.removeObservers(this)
        RestClient.invalidRefreshTokenLiveData.observe(this, Observer {
            val token = VHXApplication.preferences.privateOAuthToken
            if (token?.refreshToken != "invalid_token") {
                return@Observer
            }
            showForcedSignOutError(forcedSignOutAction(this))
        })
        
        // Runs the permission update, then refreshMyList and then refreshPurchases, each given the
        // permissions from the step before. The result is ignored, and onStop cancels the chain
        // through the disposable.
        AccessApiClient.updateUserPermissions()
                .flatMap { permissions -> refreshMyList(permissions) }
                .flatMap { permissions -> refreshPurchases(permissions) }
                .subscribe { _, _ -> }
                .addTo(compositeDisposable)

        // Together with onPause, each resume and pause pair sends one opened event and one closed
        // event.
        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    override fun onPause() {
        super.onPause()
        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        super.onStop()
        // Cancels pending deep-link fetches, resume chains and async intents when the activity is
        // no longer visible.
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Billing gets every activity result after the default handling.
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // When in content fragment we want to open navigation on back button press.
        val lastFragment = supportFragmentManager.fragments.last()
        (lastFragment as? TvHomeFragment)?.run {
            if (!isShowingHeaders) {
                startHeadersTransition(true)
                return
            }
        }

        // on back shortcut our custom library
        homeFragment?.run {
            (this.childFragmentManager.fragments.last() as? TvLibraryFragment)?.onReturn()
        }

        // Reached when the headers were already showing or the top fragment is not the home
        // fragment.
        super.onBackPressed()
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                                  KEY FORWARDERS
    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Forwards key events to the top search or purchase fragment before the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // custom search input
        val top = topFragment()
        // The search or purchase fragment may consume the key; when it returns false, the default
        // handling runs.
        if (top is TvSearchFragment) {
            return top.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        }

        if (top is TvPurchaseProductFragment) {
            return top.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // Only a playback fragment that is not hidden gets generic motion events; otherwise false
        // is returned and the event is not consumed here.
        val playbackFragment = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden }
        if (playbackFragment != null) {
            return (playbackFragment as TvPlaybackFragment).onGenericMotionEvent(event)
        }
        return false
    }

    /**
     * Lets the top visible [KeyEventDispatcher] fragment handle key events first.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The last visible fragment that implements KeyEventDispatcher runs first; a true result
        // from dispatch ends the handling.
        val keyEventDispatcher = supportFragmentManager.fragments
            .lastOrNull { it is KeyEventDispatcher && !it.isHidden } as? KeyEventDispatcher

        return keyEventDispatcher?.dispatch(event) == true || super.dispatchKeyEvent(event)
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                              Navigation Controller
    //
    // Special actions for navigation within activity on same screen
    ////////////////////////////////////////////////////////////////////////////////////////
    override fun navigateTo(target: NavigationTarget) {
        // Names NavigationController explicitly so its implementation handles the target.
        super<NavigationController>.navigateTo(target)
    }

    private fun topFragment(): Fragment? {
        // Looks one level into the child fragments of the last top-level fragment and returns the
        // parent when it has none. Hidden fragments are not skipped.
        val parent = supportFragmentManager.fragments.lastOrNull()
        return parent?.childFragmentManager?.fragments?.lastOrNull() ?: parent
    }

    private fun dismissSplashScreen(fadeDuration: Long = SPLASH_ANIM_DELAY) {
        val view = findViewById<View>(R.id.splashscreen)
        view?.run {
            if (isVisible) {
                animate()
                    .alpha(0f)
                    .setDuration(fadeDuration)
                    .setStartDelay(SPLASH_SCREEN_DURATION)
                    .withEndAction {
                        (parent as? ViewGroup)?.removeView(this)
                    }
            }
        }
    }

    /**
     * Starts the intent once the Single succeeds. Every listed error is turned into a successful
     * Single, so the bare subscribe gets a value: access denials open the matching gate through
     * gateTargetMapper and unitMapper, a missing handler activity shows a toast, and other errors
     * are logged when online or shown as a connection toast when offline.
     */
    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        asyncIntent.map { intent ->
            startActivity(intent)
        }.onErrorResumeNext { error ->
            when (error) {
                is ExtraFileController.ExtraFileAccessDeniedException -> {
                    GateAction.Factory(BrandInteractor.getSiteApiClient())
                        .from(accessDenied = error.accessDenied)
                        .map(gateTargetMapper(error))
                        .map(unitMapper(this))
                }
                is ActivityNotFoundException -> {
                    // ActivityNotFoundException comes from startActivity finding no app that can
                    // handle the intent.
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                    Single.just(Unit)
                }
                else -> {
                    if (ConnectivityHelper.hasNetworkAccess) {
                        AnalyticsClient.logException(error)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                    Single.just(Unit)
                }
            }
        }.subscribe().addTo(compositeDisposable)
    }

    /**
     * TVOD gates and unknown fragments get a tag made unique by hashCode, so each instance is
     * added anew. Other gates and step fragments share their stack tag, so navigateToFragment
     * finds and shows an instance already held under that tag.
     */
    private fun getFragmentTag(fragment: Fragment): String {
        return when (fragment) {
            is TvodGateFragment -> "${fragment.getStackTag()}_${fragment.hashCode()}"
            is GateFragment -> fragment.getStackTag()
            is StepFragment -> fragment.getStackTag()
            else -> "${fragment::class.java.name}_${fragment.hashCode()}"
        }
    }

    /**
     * True only for a TvItemDetailsFragment whose arguments hold, under its item key, an
     * OTTProduct or a PurchasedProduct; missing arguments give false.
     */
    private fun isProductDetailsFragment(fragment: Fragment) :Boolean  {
        if (fragment is TvItemDetailsFragment) {
            fragment.arguments?.let { args ->
                if (FragmentBundleHelper.isItemType(args, "TvItemDetailsFragment.Item", OTTProduct::class, PurchasedProduct::class)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Adds or shows [destination]; gate fragments other than TVOD gates go into the gate container.
     */
    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        // An explicit fragmentTag takes priority over the derived one.
        val tag = fragmentTag ?: getFragmentTag(destination)
        // Nothing is committed while the activity is finishing.
        if (!isFinishing) {
            val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(
                NAV_ANIMATIONS[0], NAV_ANIMATIONS[1], NAV_ANIMATIONS[2], NAV_ANIMATIONS[3]
            )
            // Every visible fragment is hidden in the same transaction, so popping it shows them
            // again.
            supportFragmentManager.fragments.filter { !it.isHidden }.forEach { transaction.hide(it) }

            // gate fragments use their own host container
            val hostContainerId: Int =
                if (destination is GateFragment && destination !is TvodGateFragment) R.id.gate_container else R.id.container

            // If a fragment already has this tag, it is shown again instead of adding destination.
            val existingFragment = supportFragmentManager.findFragmentByTag(tag)
            if (existingFragment != null) {
                if (transaction.show(existingFragment) == null) {
                    transaction.add(hostContainerId, destination, tag)
                }
            } else {
                transaction.add(hostContainerId, destination, tag)
            }
            // The back stack entry is named with the same tag, and setReorderingAllowed lets the
            // fragment manager optimize the hide, show and add operations in this transaction.
            transaction.addToBackStack(tag)
            transaction.setReorderingAllowed(true)
            transaction.commit()
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // The dialog's class name is its tag, so dialogs of the same class share a tag.
        dialog.show(supportFragmentManager, dialog::class.java.name)
    }

    fun navigateToTab(tabId: Long) : Boolean {
        // Returns false when there is no home fragment or setSelectedTab returns -1.
        return (homeFragment?.setSelectedTab(tabId) ?: -1) != -1
    }

    override fun getLayoutContentId(): Int {
        // The layout supplies the container and gate_container ids used by navigateToFragment, and
        // the splashscreen view.
        return R.layout.activity_tv_main
    }
}
