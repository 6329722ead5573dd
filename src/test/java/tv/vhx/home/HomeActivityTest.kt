package tv.vhx.home

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.profile.ProfileFragment
import tv.vhx.settle
import tv.vhx.standin.ApiStandIn
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    private val fm get() = activity.supportFragmentManager
    private val prefs get() = VHXApplication.preferences
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val tabBar get() = fm.findFragmentById(R.id.home_tab_bar) as HomeTabBarFragment

    class Observer : Fragment(), AuthenticationObserver {
        var state: Boolean? = null
        override fun onAuthenticateStateChanged(isAuthenticated: Boolean) { state = isAuthenticated }
    }

    @Before
    fun setUp() {
        ApiStandIn.start()
    }

    private fun launch(browsing: Boolean = true) {
        prefs.isBrowsingEnabled = browsing
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        pass(2000)
    }

    private fun pass(ms: Long = 0) {
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    private fun views(root: View): List<View> = if (!root.isShown) emptyList()
    else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View = activity.window.decorView) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun tap(text: String, root: View = activity.window.decorView) {
        views(root).first { (it as? TextView)?.text == text }.performClick()
        pass()
    }

    private inline fun <reified T> frags() = fm.fragments.filterIsInstance<T>()

    private fun go(fragment: Fragment, tag: String? = null) {
        activity.navigateToFragment(fragment, tag)
        pass(400)
    }

    private fun back() {
        Thread.sleep(550)
        activity.onBackPressed()
        pass(400)
    }

    private fun result(action: String, vararg extra: Pair<String, Any>) {
        fm.setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to action, *extra))
        pass()
    }

    private fun signIn(email: String = "p${System.nanoTime()}@x.tv"): OAuthToken {
        RestClient.authApiServices.createCustomer(email, "secret1").blockingAwait()
        return RestClient.authApiServices.authenticateWithPassword(email, "secret1").blockingGet()
            .also { prefs.privateOAuthToken = it; prefs.userEmail = email }
    }

    private fun video(id: Long) = VideoDetailsFragment.newInstance(id, null, null)

    private fun gate() = frags<GateFragment>().single()

    @Test
    fun launchShowsSplashThenWelcomeGateAndBrowsesOnceAllowed() {
        prefs.isBrowsingEnabled = false
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        assertNotNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        pass(1600)
        assertNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        assertEquals(HomeTabBarItem.BROWSE, tabBar.selectedTabItem)
        assertFalse("Featured" in texts())
        tap("Browse", frags<WelcomeGateFragment>().single().requireView())
        assertTrue(frags<WelcomeGateFragment>().isEmpty())
        assertTrue(texts().containsAll(listOf("Featured", "Voyages", "The Long Night")))
        tap("Search")
        controller.recreate()
        pass(2000)
        assertEquals(HomeTabBarItem.SEARCH, tabBar.selectedTabItem)
    }

    @Test
    fun tabsSwitchReselectPopsToRootAndListsBadgeShowsUnseenItems() {
        signIn()
        UserController.withMyListManager { add(OttVideo().apply { id = 101 }).blockingAwait() }
        launch()
        val badge = (tabBar.requireView() as ViewGroup).getChildAt(HomeTabBarItem.LISTS.ordinal).findViewById<View>(R.id.tab_badge)
        assertTrue(badge.isShown)
        tap("Profile")
        val profile = frags<ProfileFragment>().single()
        assertTrue(frags<BrowseFragment>().single().isHidden && !profile.isHidden)
        profile.childFragmentManager.beginTransaction().add(Fragment(), "x").addToBackStack("x").commit()
        pass()
        tap("Profile")
        assertEquals(0, profile.childFragmentManager.backStackEntryCount)
        tap("My Lists")
        assertTrue("Pilot" in texts())
        assertFalse(badge.isShown)
    }

    @Test
    fun deepLinksOpenVideoLiveEventCollectionAndCollectionWithVideo() {
        launch()
        fun open(uri: String) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            pass(1500)
        }
        open("vhx://videos/102")
        assertTrue("Crossing" in texts())
        open("https://example.vhx.tv/live_events/401")
        assertTrue(texts().containsAll(listOf("Harbour Concert", "Last night's live concert.")))
        open("vhx://collections/20")
        assertEquals("20", frags<CollectionDetailsFragment>().single().tag)
        open("vhx://collections/10?video=101")
        assertTrue(texts().containsAll(listOf("Pilot", "Voyages")))
        assertFalse(activity.onDeepLink(DeepLinkParameters(season = 1)))
    }

    @Test
    fun navigateToFragmentKeepsOneGateAndReusesDetailsScreens() {
        launch()
        go(RoadblockGateFragment())
        go(SubscriptionGateFragment())
        assertTrue(gate() is RoadblockGateFragment)
        back()
        go(video(101))
        go(video(102))
        assertEquals(1, frags<VideoDetailsFragment>().size)
        assertTrue("Crossing" in texts())
        go(MetadataSearchFragment.newInstance(SearchableMetadata("Pilot", "tag")), MetadataSearchFragment::class.java.name)
        go(MetadataSearchFragment.newInstance(SearchableMetadata("Harbour", "tag")))
        assertEquals(1, frags<MetadataSearchFragment>().size)
        assertTrue(texts().containsAll(listOf("Harbour", "Harbour Concert (recording)")))
        back()
        assertTrue(frags<MetadataSearchFragment>().isEmpty())
        go(CollectionDetailsFragment.newInstance(10), "10")
        go(video(101))
        go(CollectionDetailsFragment.newInstance(20), "20")
        assertEquals(1, frags<CollectionDetailsFragment>().size)
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(TvodDetailsFragment.newInstance(20), "t")
        go(video(101))
        go(TvodDetailsFragment.newInstance(20), "t")
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(TvodDetailsFragment.newInstance(10), "u")
        assertEquals("u", frags<TvodDetailsFragment>().single().tag)
    }

    @Test
    fun offlineNavigationOpensOnlyDownloadedVideos() {
        launch()
        val index = DLManager.downloadManager.downloadIndex as DefaultDownloadIndex
        index.putDownload(Download(DownloadRequest.Builder("103", Uri.EMPTY).build(), Download.STATE_COMPLETED, 0, 0, 1, 0, 0))
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        go(CollectionDetailsFragment.newInstance(10))
        assertEquals(activity.getString(R.string.general_errors_generic_check_connection_error), ShadowToast.getTextOfLatestToast())
        go(video(102))
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(video(103))
        assertEquals(1, frags<VideoDetailsFragment>().size)
    }

    @Test
    fun backIsIgnoredAfterCommitThenPopsClosesOverlaysAndFinishes() {
        launch()
        go(RoadblockGateFragment())
        activity.onBackPressed()
        assertEquals(1, frags<RoadblockGateFragment>().size)
        back()
        assertTrue(frags<GateFragment>().isEmpty() && prefs.isBrowsingEnabled)
        go(MetadataSearchFragment.newInstance(SearchableMetadata("Pilot", "tag")), MetadataSearchFragment::class.java.name)
        back()
        assertTrue(frags<MetadataSearchFragment>().isEmpty())
        tap("Profile")
        frags<ProfileFragment>().single().childFragmentManager.beginTransaction().add(Fragment(), "x").addToBackStack("x").commit()
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accessGatesFollowLoginAndReceiptState() {
        launch()
        activity.launchAccessGate(forFreeContent = true)
        pass()
        assertEquals(AuthGateFragment::class.java, gate().javaClass)
        fm.popBackStackImmediate()
        activity.launchAccessGate()
        pass()
        assertTrue(gate() is RoadblockGateFragment)
        fm.popBackStackImmediate()
        signIn()
        activity.launchAccessGate()
        pass()
        assertTrue(gate() is SubscriptionGateFragment)
        fm.popBackStackImmediate()
        prefs.unsentReceiptData = ReceiptData("1", "t", null, false)
        activity.launchAccessGate()
        pass()
        assertEquals("RESUME_ASSOCIATION", gate().arguments?.getString("AuthGateFragment.firstStep"))
    }

    @Test
    fun signOutRestartsAndInvalidRefreshTokenEndsTheSession() {
        prefs.privateOAuthToken = OAuthToken("bad", "bad")
        launch()
        assertEquals("invalid_token", prefs.privateOAuthToken?.refreshToken)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(prefs.isLoggedIn)
        assertTrue(activity.isFinishing && app.nextStartedActivity != null)
        signIn()
        prefs.ssoEnabled = true
        launch()
        val pm = shadowOf(activity.packageManager)
        val browser = ComponentName("b", "b.B")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        activity.signOut()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(550, request.requestCode)
        assertTrue(prefs.isLoggedIn)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(prefs.isLoggedIn)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun concurrentViewingResultsDriveDialogsRetriesAndDeviceRevocation() {
        val other = signIn().let { RestClient.authApiServices.authenticateWithPassword(prefs.userEmail!!, "secret1").blockingGet() }
        launch()
        var retries = 0
        activity.setOnTryAgainListener(object : VideoDetailsFragment.OnTryAgainListener {
            override fun onTryPlayAgain() { retries++ }
        })
        result("device_count", "device_count" to 3, "video_id" to 101L)
        val dialog = activity.concurrentViewingDialog!!
        assertTrue(dialog.isAdded)
        result("action_try_again")
        assertTrue(retries == 1 && activity.concurrentViewingDialog == null)
        result("device_count")
        result("action_cancel")
        assertNull(activity.concurrentViewingDialog)
        result("device_count")
        activity.concurrentViewingDialog!!.dismiss()
        result("action_manage_devices")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        pass()
        assertTrue(activity.concurrentViewingDialog!!.isAdded)
        result("action_manage_devices")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass()
        assertTrue(retries == 2 && activity.concurrentViewingDialog == null)
        val me = Request.Builder().url(System.getProperty("vhx.api.url") + "me").header("Authorization", "Bearer ${other.accessToken}").build()
        assertEquals(401, OkHttpClient().newCall(me).execute().code)
    }

    @Test
    fun signInClearsDownloadsOnlyForAnotherUserAndTellsObservers() {
        prefs.previousEmail = "old@x.tv"
        launch()
        val observer = Observer()
        go(observer)
        fun actions() = generateSequence { app.nextStartedService }.map { it.action }.toList()
        actions()
        signIn()
        activity.onSignInCompleted()
        pass()
        assertTrue(observer.state == true)
        assertTrue(actions().containsAll(listOf("com.google.android.exoplayer.downloadService.action.REMOVE_ALL_DOWNLOADS", "com.google.android.exoplayer.downloadService.action.RESUME_DOWNLOADS")))
        prefs.privateOAuthToken = null
        launch()
        actions()
        signIn(prefs.previousEmail!!)
        activity.onSignInCompleted()
        pass()
        assertFalse(actions().any { it.endsWith("REMOVE_ALL_DOWNLOADS") })
    }

    @Test
    fun asyncIntentsStartOrGateOrToastOrLog() {
        launch()
        val file = ExtraFile().apply { id = 301; productIds = listOf(2L); url = "https://files.example.com/s.pdf" }
        activity.navigateToAsyncIntent(ExtraFileController.openIntent(file))
        pass(400)
        assertEquals("SIGN_IN", gate().arguments?.getString("AuthGateFragment.firstStep"))
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example.com/p.jpg"))
        activity.navigateToAsyncIntent(Single.just(view))
        assertEquals(view, app.nextStartedActivity)
        app.checkActivities(true)
        activity.navigateToAsyncIntent(Single.just(view))
        assertEquals(activity.getString(R.string.general_actions_download_not_supported_error), ShadowToast.getTextOfLatestToast())
        val error = IllegalStateException("x")
        activity.navigateToAsyncIntent(Single.error(error))
        assertTrue(error in AnalyticsClient.exceptions)
    }

    @Test
    fun pushPromptReportsItsOutcomeAndRegistersTheToken() {
        launch()
        fun prompt(grant: Int) {
            activity.showPushPermissionDialogIfNeeded(true, Screen.SETTINGS)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
            pass()
        }
        prompt(PackageManager.PERMISSION_DENIED)
        prompt(PackageManager.PERMISSION_GRANTED)
        activity.showPushPermissionDialogIfNeeded(true, Screen.SETTINGS)
        val types = PlatformEventType.values().toList()
        assertEquals(listOf(3, 2, 3, 1).map { types[it] }, AnalyticsClient.platformEvents.takeLast(4).map { it.type })
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun castHooksFillTheServicePlaylistAndTheStatusBarFollowsTheTab() {
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        app.setComponentNameAndServiceForBindService(ComponentName(RuntimeEnvironment.getApplication(), VHXPlayerService::class.java), service.onBind(null))
        launch()
        val playlist = listOf(OttVideo().apply { id = 101 })
        activity.setCastPlaylist(playlist)
        assertEquals(playlist, service.castPlaylist)
        activity.onSessionStarted()
        assertTrue(activity.findViewById<View>(R.id.castMiniController).isShown)
        activity.onSessionEnding()
        activity.onSessionEnded()
        assertTrue(service.castPlaylist.isEmpty() && !activity.findViewById<View>(R.id.castMiniController).isShown)
        tap("Profile")
        assertEquals(ThemeManager.getAppBackgroundColor(activity), activity.window.statusBarColor)
        tap("Browse")
        assertEquals(ThemeManager.getStatusBarColor(activity), activity.window.statusBarColor)
    }

    @Test
    fun downloadServiceStartsAtLaunch() {
        launch()
        val started = generateSequence { app.nextStartedService }.map { it.component?.className }.toList()
        assertTrue(OfflineVideoDownloadService::class.java.name in started)
    }
}
