package tv.vhx.home

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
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
import org.junit.Assert.*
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
import tv.vhx.ui.access.*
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
    private val texts get() = views(activity.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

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
        pass(if (browsing) 2000 else 0)
    }

    private fun pass(ms: Long = 0) {
        settle(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle(10)
    }

    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun tap(text: String, root: View = activity.window.decorView) {
        views(root).first { (it as? TextView)?.text == text }.performClick()
        pass()
    }

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        pass()
    }

    private inline fun <reified T> frags() = fm.fragments.filterIsInstance<T>()

    private fun gate() = frags<GateFragment>().single()

    private fun go(vararg fragments: Fragment) = fragments.forEach {
        activity.navigateToFragment(it, (it as? MetadataSearchFragment)?.javaClass?.name ?: it.arguments.toString())
        pass(400)
    }

    private fun back() {
        Thread.sleep(550)
        activity.onBackPressed()
        pass(400)
    }

    private fun addChildEntry(fragment: Fragment) {
        fragment.childFragmentManager.beginTransaction().add(Fragment(), "x").addToBackStack("x").commit()
        pass()
    }

    private fun signIn(email: String = "p${System.nanoTime()}@x.tv") =
        RestClient.authApiServices.createCustomer(email, "secret1").andThen(RestClient.authApiServices.authenticateWithPassword(email, "secret1"))
            .blockingGet().also { prefs.privateOAuthToken = it; prefs.userEmail = email }

    private fun video(id: Long) = VideoDetailsFragment.newInstance(id, null, null)

    private fun tvod(id: Long) = TvodDetailsFragment.newInstance(id)

    private fun metadata(name: String) = MetadataSearchFragment.newInstance(SearchableMetadata(name, "tag"))

    private fun services() = generateSequence { app.nextStartedService }.toList()

    @Test
    fun p1SplashWelcomeGateBrowseRowsSavedTabAndP13DownloadService() {
        launch(browsing = false)
        assertTrue(services().any { it.component?.className == OfflineVideoDownloadService::class.java.name })
        assertNotNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        pass(1600)
        assertNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        assertTrue(tabBar.selectedTabItem == HomeTabBarItem.BROWSE && "Featured" !in texts)
        tap("Browse", frags<WelcomeGateFragment>().single().requireView())
        assertTrue(frags<WelcomeGateFragment>().isEmpty() && texts.containsAll(listOf("Featured", "Voyages")))
        tap("Search")
        controller.recreate()
        pass(2000)
        assertEquals(HomeTabBarItem.SEARCH, tabBar.selectedTabItem)
    }

    @Test
    fun p2TabsReselectAndListsBadge() {
        signIn()
        UserController.withMyListManager { add(OttVideo().apply { id = 101 }).blockingAwait() }
        launch()
        val badge = (tabBar.requireView() as ViewGroup).getChildAt(HomeTabBarItem.LISTS.ordinal).findViewById<View>(R.id.tab_badge)
        assertTrue(badge.isShown)
        tap("Profile")
        val profile = frags<ProfileFragment>().single()
        assertTrue(frags<BrowseFragment>().single().isHidden && !profile.isHidden)
        addChildEntry(profile)
        tap("Profile")
        assertEquals(0, profile.childFragmentManager.backStackEntryCount)
        tap("My Lists")
        assertTrue("Pilot" in texts && !badge.isShown)
    }

    @Test
    fun p3DeepLinks() {
        launch()
        fun open(uri: String) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            pass(1500)
        }
        open("vhx://videos/102")
        assertTrue("Crossing" in texts)
        open("https://example.vhx.tv/live_events/401")
        assertTrue("Last night's live concert." in texts)
        open("vhx://collections/20")
        assertEquals("20", frags<CollectionDetailsFragment>().single().tag)
        open("vhx://collections/10?video=101")
        assertTrue(texts.containsAll(listOf("Pilot", "Voyages")))
        assertFalse(activity.onDeepLink(DeepLinkParameters(season = 1)))
    }

    @Test
    fun p4NavigateToFragment() {
        launch()
        go(RoadblockGateFragment(), SubscriptionGateFragment())
        assertTrue(gate() is RoadblockGateFragment)
        back()
        go(video(101), video(102), metadata("Pilot"), metadata("Harbour"))
        assertTrue(frags<VideoDetailsFragment>().size == 1 && frags<MetadataSearchFragment>().size == 1)
        assertTrue(texts.containsAll(listOf("Crossing", "Harbour Concert (recording)")))
        go(CollectionDetailsFragment.newInstance(10), video(101), CollectionDetailsFragment.newInstance(20))
        assertTrue(frags<CollectionDetailsFragment>().size == 1 && frags<VideoDetailsFragment>().isEmpty())
        go(tvod(20), video(101), tvod(20))
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(tvod(10))
        assertEquals(10L, frags<TvodDetailsFragment>().single().requireArguments().getLong("collectionId"))
        (DLManager.downloadManager.downloadIndex as DefaultDownloadIndex)
            .putDownload(Download(DownloadRequest.Builder("103", Uri.EMPTY).build(), Download.STATE_COMPLETED, 0, 0, 1, 0, 0))
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        go(tvod(20), video(102))
        assertEquals(activity.getString(R.string.general_errors_generic_check_connection_error), ShadowToast.getTextOfLatestToast())
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(video(103))
        assertEquals(1, frags<VideoDetailsFragment>().size)
    }

    @Test
    fun p5Back() {
        launch()
        go(RoadblockGateFragment())
        activity.onBackPressed()
        assertEquals(1, frags<RoadblockGateFragment>().size)
        back()
        assertTrue(frags<GateFragment>().isEmpty() && prefs.isBrowsingEnabled)
        go(metadata("Pilot"))
        back()
        assertTrue(frags<MetadataSearchFragment>().isEmpty())
        tap("Profile")
        addChildEntry(frags<ProfileFragment>().single())
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun p6AccessGates() {
        launch()
        fun open(forFreeContent: Boolean = false): GateFragment {
            fm.popBackStackImmediate()
            activity.launchAccessGate(forFreeContent = forFreeContent)
            pass()
            return gate()
        }
        assertEquals("SIGN_UP", open(true).arguments?.getString("AuthGateFragment.firstStep"))
        assertTrue(open() is RoadblockGateFragment)
        signIn()
        assertTrue(open() is SubscriptionGateFragment)
        prefs.unsentReceiptData = ReceiptData("1", "t", null, false)
        assertEquals("RESUME_ASSOCIATION", open().arguments?.getString("AuthGateFragment.firstStep"))
    }

    @Test
    fun p7SignOutAndSessionEnded() {
        signIn()
        prefs.ssoEnabled = true
        launch()
        val browser = ComponentName("b", "b.B")
        shadowOf(activity.packageManager).run {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        activity.signOut()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.requestCode == 550 && prefs.isLoggedIn)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(!prefs.isLoggedIn && activity.isFinishing)
        prefs.privateOAuthToken = OAuthToken("bad", "bad")
        launch()
        assertTrue(prefs.privateOAuthToken?.refreshToken == "invalid_token" && !activity.isFinishing)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(!prefs.isLoggedIn && activity.isFinishing)
    }

    @Test
    fun p8ConcurrentViewing() {
        signIn()
        launch()
        var retries = 0
        activity.setOnTryAgainListener(object : VideoDetailsFragment.OnTryAgainListener {
            override fun onTryPlayAgain() { retries++ }
        })
        fun press(button: Int, show: Boolean = true) {
            if (show) fm.setFragmentResult("concurrent_view", bundleOf("concurrent_action_key" to "device_count", "device_count" to 3))
            pass()
            (activity.concurrentViewingDialog!!.dialog as android.app.AlertDialog).getButton(button).performClick()
            pass()
        }
        press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(retries == 1 && activity.concurrentViewingDialog == null)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(activity.concurrentViewingDialog)
        press(AlertDialog.BUTTON_POSITIVE)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.concurrentViewingDialog!!.isAdded)
        press(AlertDialog.BUTTON_POSITIVE, show = false)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(retries == 2 && activity.concurrentViewingDialog == null)
    }

    @Test
    fun p9SignInCompleted() {
        val actions = listOf("old@x.tv", null).map { previous ->
            prefs.privateOAuthToken = null
            launch()
            val observer = Observer().also { go(it) }
            services()
            signIn()
            prefs.previousEmail = previous ?: prefs.userEmail
            activity.onSignInCompleted()
            pass()
            assertTrue(observer.state == true)
            services().map { it.action?.substringAfterLast('.') }
        }
        assertEquals(listOf(listOf("REMOVE_ALL_DOWNLOADS", "RESUME_DOWNLOADS"), listOf("RESUME_DOWNLOADS")), actions)
    }

    @Test
    fun p10AsyncIntents() {
        launch()
        val file = ExtraFile().apply { id = 301; productIds = listOf(2L); url = "https://x.tv/s.pdf" }
        activity.navigateToAsyncIntent(ExtraFileController.openIntent(file))
        pass(400)
        assertEquals("SIGN_IN", gate().arguments?.getString("AuthGateFragment.firstStep"))
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://x.tv/p.jpg"))
        activity.navigateToAsyncIntent(Single.just(view))
        assertEquals(view, app.nextStartedActivity)
        app.checkActivities(true)
        activity.navigateToAsyncIntent(Single.just(view))
        assertEquals(activity.getString(R.string.general_actions_download_not_supported_error), ShadowToast.getTextOfLatestToast())
        val error = IllegalStateException()
        activity.navigateToAsyncIntent(Single.error(error))
        assertTrue(error in AnalyticsClient.exceptions)
    }

    @Test
    fun p11PushPromptAcceptedOnce() {
        launch()
        val before = AnalyticsClient.platformEvents.size
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repeat(2) { activity.showPushPermissionDialogIfNeeded(true, Screen.SETTINGS) }
        pass()
        val events = AnalyticsClient.platformEvents.drop(before)
        assertEquals(listOf(PlatformEventType.NOTIFICATION_PROMPT_TRIGGERED, PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED), events.map { it.type })
        assertEquals(Screen.SETTINGS, events[1].screen)
    }

    @Test
    fun p12CastHooksAndStatusBar() {
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        app.setComponentNameAndServiceForBindService(ComponentName(RuntimeEnvironment.getApplication(), VHXPlayerService::class.java), service.onBind(null))
        launch()
        val playlist = listOf(OttVideo())
        val castBar = activity.findViewById<View>(R.id.castMiniController)
        activity.setCastPlaylist(playlist)
        activity.onSessionStarted()
        assertTrue(playlist == service.castPlaylist && castBar.isShown)
        activity.onSessionEnding()
        activity.onSessionEnded()
        assertTrue(service.castPlaylist.isEmpty() && !castBar.isShown)
        tap("Profile")
        assertEquals(ThemeManager.getAppBackgroundColor(activity), activity.window.statusBarColor)
        tap("Browse")
        assertEquals(ThemeManager.getStatusBarColor(activity), activity.window.statusBarColor)
    }
}
