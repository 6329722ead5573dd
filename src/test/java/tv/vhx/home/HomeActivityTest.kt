/*
 * Robolectric tests of HomeActivity against the local API from ApiStandIn. They cover launch and
 * splash, tabs and the lists badge, deep links, the stack rules of navigateToFragment, back
 * presses, access gates, receipt association, sign-out, concurrent viewing, play access, download
 * actions after sign-in, async intents, cast hooks and the notification prompt. Each test builds a
 * new activity through launch(), and pass() lets the looper settle and moves its clock on. Helpers
 * find shown TextViews by text, press dialog buttons, navigate with a tag and drain started
 * services. Every signIn creates a new customer, and buy posts a purchase to the receipts hook.
 */
package tv.vhx.home

import android.content.*
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.descendants
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.offline.*
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import tv.vhx.*
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.*
import tv.vhx.api.analytics.PlatformEventType.*
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.UserController
import tv.vhx.standin.ApiStandIn
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.*
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters
import tv.vhx.util.download.*
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * Replaced by every launch(), so home and fm always refer to the newest activity.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()
    private val fm get() = home.supportFragmentManager
    private val prefs get() = VHXApplication.preferences
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val tabBar get() = fm.findFragmentById(R.id.home_tab_bar) as HomeTabBarFragment
    /**
     * The text of every shown TextView under the decor view, read fresh on each access.
     */
    private val texts get() = views(home.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }.toList()

    @Before
    fun setUp() {
        ApiStandIn.start()
        prefs.isBrowsingEnabled = true
    }

    private fun launch(ms: Long = 2000) {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        pass(ms)
    }

    /**
     * Uses 10 settle rounds on each side of the clock step instead of the default 40.
     */
    private fun pass(ms: Long = 0) {
        settle(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle(10)
    }

    private fun views(root: View) = (root as ViewGroup).descendants.filter { it.isShown }

    /**
     * Clicks the first shown TextView under root whose text is equal; throws if there is none.
     */
    private fun tap(text: String, root: View = home.window.decorView) =
        views(root).first { (it as? TextView)?.text == text }.performClick().also { pass() }

    /**
     * Looks up the button by id in the latest dialog; on an AlertDialog, button1 is the positive
     * button and button2 the negative one.
     */
    private fun click(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick().also { pass() }

    private inline fun <reified T> frags() = fm.fragments.filterIsInstance<T>()

    /**
     * single() fails when no gate or more than one gate is open.
     */
    private fun gate() = frags<GateFragment>().single()

    /**
     * The first step of the open auth gate, such as SIGN_IN or SIGN_UP, read from its arguments.
     */
    private fun step() = gate().arguments?.getString("AuthGateFragment.firstStep")

    private fun go(vararg fragments: Fragment) = fragments.forEach {
        // MetadataSearchFragment is tagged with its class name and every other fragment with its
        // arguments' toString, so two screens with equal arguments share a tag.
        home.navigateToFragment(it, (it as? MetadataSearchFragment)?.javaClass?.name ?: it.arguments.toString())
        pass(400)
    }

    private fun back() {
        Thread.sleep(550)
        home.onBackPressed()
        pass(400)
    }

    /**
     * Also stores the email, which buy and the receipt tests read back.
     */
    private fun signIn() = "p${System.nanoTime()}@x.tv".let { email ->
        prefs.userEmail = email
        prefs.privateOAuthToken = RestClient.authApiServices.run {
            createCustomer(email, "secret1").andThen(authenticateWithPassword(email, "secret1")).blockingGet()
        }
    }

    /**
     * Posts a receipt for product 1 with the email as purchase token and returns the HTTP code.
     */
    private fun buy(email: String) = standIn("receipts", "email" to email, "product_id" to "1", "purchase_token" to email)

    private fun video(id: Long) = VideoDetailsFragment.newInstance(id, null, null)

    private fun tvod(id: Long) = TvodDetailsFragment.newInstance(id)

    /**
     * Drains every started service, so a later call sees only services started after it.
     */
    private fun services() = generateSequence { app.nextStartedService }.toList()

    @Test
    fun launchAndDownloadService() {
        // With browsing off, the welcome gate shows after the splash and the Browse tab has no
        // featured content.
        prefs.isBrowsingEnabled = false
        launch(0)
        assertTrue(services().any { it.component?.className == OfflineVideoDownloadService::class.java.name })
        assertNotNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        // The splash is still there at launch and is gone after 1600 ms.
        pass(1600)
        assertNull(fm.findFragmentByTag("SPLASH_SCREEN_TAG"))
        assertTrue(tabBar.selectedTabItem?.name == "BROWSE" && "Featured" !in texts)
        tap("Browse", frags<WelcomeGateFragment>().single().requireView())
        assertTrue(frags<WelcomeGateFragment>().isEmpty() && texts.containsAll(listOf("Featured", "Voyages")))
    }

    @Test
    fun tabsAndListsBadge() {
        signIn()
        // One item in My List shows the badge on the third tab; opening My Lists hides it.
        UserController.withMyListManager { add(OttVideo().apply { id = 101 }).blockingAwait() }
        launch()
        val badge = (tabBar.requireView() as ViewGroup).getChildAt(2).findViewById<View>(R.id.tab_badge)
        assertTrue(badge.isShown)
        tap("Profile")
        val profile = fm.findFragmentByTag("PROFILE")!!
        assertTrue(fm.findFragmentByTag("BROWSE")!!.isHidden && !profile.isHidden)
        // The Profile tab sets the status bar to the app background colour.
        assertEquals(home.getColor(R.color.app_background), home.window.statusBarColor)
        // Tapping the selected Profile tab again pops its child back stack to zero.
        profile.childFragmentManager.beginTransaction().add(Fragment(), "x").addToBackStack("x").commit()
        pass()
        tap("Profile")
        assertEquals(0, profile.childFragmentManager.backStackEntryCount)
        tap("My Lists")
        assertTrue("Pilot" in texts && !badge.isShown)
    }

    @Test
    fun deepLinks() {
        launch()
        fun open(uri: String, vararg shown: String) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            pass(1500)
            // Waits until every expected text is shown, or until the rounds run out.
            settle { texts.containsAll(shown.toList()) }
            assertTrue(texts.containsAll(shown.toList()))
        }
        open("vhx://videos/102", "Crossing")
        open("https://example.vhx.tv/live_events/401", "Last night's live concert.")
        open("vhx://collections/10?video=101", "Pilot", "Voyages")
        // Parameters holding only a season are not handled as a deep link.
        assertFalse(home.onDeepLink(DeepLinkParameters(season = 1)))
    }

    @Test
    fun navigateToFragment() {
        launch()
        go(RoadblockGateFragment(), SubscriptionGateFragment())
        assertTrue(gate() is RoadblockGateFragment)
        back()
        // Asserted stack rules: a second video details screen replaces the first, and opening a
        // collection or a tvod screen again removes the video details stacked above it.
        go(video(101), video(102))
        assertTrue(frags<VideoDetailsFragment>().size == 1 && "Crossing" in texts)
        go(CollectionDetailsFragment.newInstance(10), video(101), CollectionDetailsFragment.newInstance(20))
        assertTrue(frags<CollectionDetailsFragment>().size == 1 && frags<VideoDetailsFragment>().isEmpty())
        go(tvod(20), video(101), tvod(20))
        assertTrue(frags<VideoDetailsFragment>().isEmpty() && frags<TvodDetailsFragment>().size == 1)
        (DLManager.downloadManager.downloadIndex as DefaultDownloadIndex)
            .putDownload(Download(DownloadRequest.Builder("103", Uri.EMPTY).build(), Download.STATE_COMPLETED, 0, 0, 0, 0, 0))
        // Video 103 is recorded as completed in the download index. With no network, 102 is
        // refused with the connection toast, while 103 still opens.
        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        go(tvod(20), video(102))
        assertEquals(home.getString(R.string.general_errors_generic_check_connection_error), ShadowToast.getTextOfLatestToast())
        assertTrue(frags<VideoDetailsFragment>().isEmpty())
        go(video(103))
        assertEquals(1, frags<VideoDetailsFragment>().size)
    }

    @Test
    fun backPresses() {
        launch()
        go(RoadblockGateFragment())
        // The immediate back press leaves the roadblock gate in place; the one in back(), after
        // its pause, closes it and leaves browsing on.
        home.onBackPressed()
        assertEquals(1, frags<RoadblockGateFragment>().size)
        back()
        assertTrue(frags<GateFragment>().isEmpty() && prefs.isBrowsingEnabled)
        // Back closes the metadata search overlay first; only the next back press finishes the
        // activity.
        go(MetadataSearchFragment.newInstance(SearchableMetadata("Pilot", "tag")))
        back()
        assertTrue(frags<MetadataSearchFragment>().isEmpty() && !home.isFinishing)
        back()
        assertTrue(home.isFinishing)
    }

    @Test
    fun accessGates() {
        launch()
        // Pops the top entry, opens the access gate and returns the single gate shown.
        fun open(forFreeContent: Boolean = false): GateFragment {
            fm.popBackStackImmediate()
            home.launchAccessGate(forFreeContent = forFreeContent)
            pass()
            return gate()
        }
        // Free content for a signed-out user opens the sign-up step. Paid content opens the
        // roadblock gate. A signed-in user gets the subscription gate, and unsent receipt data
        // leads to the resume-association step.
        open(true)
        assertEquals("SIGN_UP", step())
        assertTrue(open() is RoadblockGateFragment)
        signIn()
        assertTrue(open() is SubscriptionGateFragment)
        prefs.unsentReceiptData = ReceiptData("1", "t", null, false)
        open()
        assertEquals("RESUME_ASSOCIATION", step())
    }

    @Test
    fun resumeAssociationSignsTheReceiptsCustomerIn() {
        // The receipt belongs to the first customer while a second one is signed in. Resuming the
        // association ends with no gate open and the owner signed in.
        signIn()
        val owner = prefs.userEmail!!
        buy(owner)
        signIn()
        launch()
        prefs.unsentReceiptData = ReceiptData("1", owner, null, false)
        home.launchAccessGate()
        settle { frags<GateFragment>().isEmpty() }
        assertTrue(frags<GateFragment>().isEmpty() && RestClient.apiServices.me().blockingGet().email == owner)
    }

    @Test
    fun signOut() {
        signIn()
        launch()
        // Signing out clears the login, finishes the activity and starts another one.
        home.signOut()
        assertTrue(!prefs.isLoggedIn && home.isFinishing && app.nextStartedActivity != null)
        // With an unusable token the user stays logged in until the dialog's positive button is
        // pressed; then they are signed out and the activity finishes.
        prefs.privateOAuthToken = OAuthToken("bad", "bad")
        launch()
        assertTrue(prefs.isLoggedIn && !home.isFinishing)
        click(android.R.id.button1)
        assertTrue(!prefs.isLoggedIn && home.isFinishing)
    }

    @Test
    fun concurrentViewing() {
        signIn()
        buy(prefs.userEmail!!)
        // Another device of the account plays (data.json allows one stream).
        standIn("play", "email" to prefs.userEmail!!, "video_id" to "110")
        launch()
        go(video(110))
        tap("Play")
        fun dialog() = home.concurrentViewingDialog?.dialog as? android.app.AlertDialog
        // The dialog message carries the device count from the 403 body.
        assertTrue(shadowOf(dialog()).message.contains("1 devices"))
        // After positive then negative the dialog is still showing; two more positive presses end
        // with no dialog and playback started.
        click(android.R.id.button1)
        click(android.R.id.button2)
        assertTrue(dialog()!!.isShowing)
        click(android.R.id.button1)
        click(android.R.id.button1)
        settle { "Playing" in texts }
        assertTrue(home.concurrentViewingDialog == null && "Playing" in texts)
    }

    @Test
    fun playNeedsAccess() {
        launch()
        go(video(110))
        // Signed out, Play leads to the sign-in step. Signed in without a purchase, it opens the
        // subscription gate, and after a purchase it plays.
        tap("Play")
        settle { frags<GateFragment>().isNotEmpty() }
        assertEquals("SIGN_IN", step())
        back()
        signIn()
        tap("Play")
        settle { frags<GateFragment>().isNotEmpty() }
        assertTrue(gate() is SubscriptionGateFragment)
        back()
        buy(prefs.userEmail!!)
        tap("Play")
        settle { "Playing" in texts }
        assertTrue(frags<GateFragment>().isEmpty() && "Playing" in texts)
    }

    @Test
    fun signInCompleted() {
        // A previous email that differs from the new one leads to removing all downloads and then
        // resuming them; the same email only resumes them.
        val actions = listOf("old@x.tv", null).map { previous ->
            prefs.privateOAuthToken = null
            launch()
            tap("My Lists")
            // Drains services started before sign-in, so only those started by onSignInCompleted
            // are compared.
            services()
            signIn()
            UserController.withMyListManager { add(OttVideo().apply { id = 101 }).blockingAwait() }
            prefs.previousEmail = previous ?: prefs.userEmail
            home.onSignInCompleted()
            pass()
            assertTrue("Pilot" in texts)
            services().map { it.action?.substringAfterLast('.') }
        }
        assertEquals(listOf(listOf("REMOVE_ALL_DOWNLOADS", "RESUME_DOWNLOADS"), listOf("RESUME_DOWNLOADS")), actions)
    }

    @Test
    fun asyncIntents() {
        launch()
        // An extra file tied to a product opens the sign-in step for a signed-out user. A ready
        // intent is started as given, and a failing Single is recorded in the analytics
        // exceptions.
        home.navigateToAsyncIntent(ExtraFileController.openIntent(ExtraFile().apply { productIds = listOf(2L) }))
        pass(400)
        assertEquals("SIGN_IN", step())
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://x.tv/p.jpg"))
        home.navigateToAsyncIntent(Single.just(view))
        assertEquals(view, app.nextStartedActivity)
        val error = IllegalStateException()
        home.navigateToAsyncIntent(Single.error(error))
        assertTrue(error in AnalyticsClient.exceptions)
    }

    @Test
    fun pushPromptAndCastHooks() {
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        // Makes binding to VHXPlayerService hand this service's binder to the activity.
        app.setComponentNameAndServiceForBindService(ComponentName("tv.vhx", VHXPlayerService::class.java.name), service.onBind(null))
        launch()
        val playlist = listOf(OttVideo())
        val castBar = home.findViewById<View>(R.id.castMiniController)
        home.setCastPlaylist(playlist)
        // A cast session start copies the playlist into the service and shows the mini controller;
        // ending the session clears both.
        home.onSessionStarted()
        assertTrue(playlist == service.castPlaylist && castBar.isShown)
        home.onSessionEnding()
        home.onSessionEnded()
        assertTrue(service.castPlaylist.isEmpty() && !castBar.isShown)
        val before = AnalyticsClient.platformEvents.size
        app.grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Opening a collection offers notifications, once.
        go(CollectionDetailsFragment.newInstance(10), CollectionDetailsFragment.newInstance(20))
        assertEquals(listOf(NOTIFICATION_PROMPT_TRIGGERED, NOTIFICATION_PROMPT_ACCEPTED), AnalyticsClient.platformEvents.drop(before).map { it.type })
    }
}
