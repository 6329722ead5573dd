package tv.vhx.tv

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.leanback.widget.Row
import com.google.gson.Gson
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import tv.vhx.*
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.*
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.*
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.*
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.*
import tv.vhx.ui.product.tv.TvPurchaseProductFragment

@RunWith(RobolectricTestRunner::class)
class TvHomeActivityTest {
    private lateinit var c: ActivityController<TvHomeActivity>
    private val a get() = c.get()
    private val prefs get() = VHXApplication.preferences
    private val home get() = a.contentFragment as TvHomeFragment

    @Before
    fun setUp() {
        ApiStandIn.start()
    }

    private fun launch() {
        c = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        idle(3500)
    }

    private fun idle(ms: Long = 300) {
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    private fun signIn(): String {
        val email = "tv${System.nanoTime()}@x.tv"
        RestClient.authApiServices.createCustomer(email, "secret1").blockingAwait()
        prefs.privateOAuthToken = RestClient.authApiServices.authenticateWithPassword(email, "secret1").blockingGet()
        return email
    }

    private fun all(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
    private fun top() = a.supportFragmentManager.fragments.last { !it.isHidden }
    private fun text(id: Int, f: Fragment = top()) = f.requireView().findViewById<TextView>(id).text.toString()
    private fun grid() = all(a.supportFragmentManager.fragments).filterIsInstance<TvSettingsGridFragment>().last { it.isVisible }
    private fun items() = grid().adapter.let { ad -> (0 until ad.size()).map { ad.get(it) } }
    private fun click(pick: (Any?) -> Boolean) = grid().run { onItemClicked(null, items().first(pick), null, null) }.also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun key(code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code)
    private fun settingsTab() = assertTrue(a.navigateToTab(TvHomeFragment.SETTINGS_TAB_ID)).also { idle() }

    @Test
    fun t1_launchShowsRowsLibraryAndDropsSplash() {
        val installs = { AnalyticsClient.platformEvents.count { it.type == PlatformEventType.INSTALL } }
        val before = installs()
        signIn()
        UserController.withMyListManager { add(OttVideo().apply { id = 102 }).blockingAwait() }
        launch()
        val headers = home.adapter.let { ad -> (0 until ad.size()).map { (ad.get(it) as Row).headerItem.name } }
        assertEquals(listOf("Featured", "Voyages", "The Long Night", "My List", "Search", "Settings"), headers)
        assertNull(a.findViewById<View>(R.id.splashscreen))
        assertEquals(listOf(102L), ViewModelProvider(a)[TvLibraryViewModel::class.java].libraryItems.value!!.map { it.id })
        Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        assertEquals(before + 1, installs())
    }

    @Test
    fun t2_deepLinksOpenFetchedContent() {
        launch()
        fun open(path: String) = c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.tv/$path"))).run { idle(1000); top() }
        assertEquals("Pilot", text(R.id.screen_title, open("videos/101") as TvItemDetailsFragment))
        assertEquals(10L, (open("collections/10") as CollectionDetailsFragment).requireArguments().getLong("collectionId"))
        assertEquals(102L, open("collections/10/videos/102").requireArguments().getLong("videoId"))
        assertEquals("Harbour Concert (recording)", text(R.id.screen_title, open("live_events/401") as TvPlaybackFragment))
        assertEquals(1, a.supportFragmentManager.backStackEntryCount)
        assertSame(home, open("videos/999"))
    }

    @Test
    fun t3_navigationTabsBackAndLibraryReturn() {
        signIn()
        launch()
        val details = TvItemDetailsFragment.newInstance(OttVideo().apply { id = 101 })
        a.navigateToFragment(details, "d")
        a.navigateToFragment(TvItemDetailsFragment.newInstance(OttVideo().apply { id = 102 }), "d")
        idle()
        assertSame(details, top())
        assertEquals(1, a.supportFragmentManager.fragments.count { it is TvItemDetailsFragment })
        a.navigateToFragment(SubscriptionGateFragment())
        idle()
        assertEquals(R.id.gate_container, (top().requireView().parent as View).id)
        a.navigateToFragment(TvodGateFragment.newInstance(2))
        idle()
        assertEquals(R.id.container, (top().requireView().parent as View).id)
        repeat(3) { a.supportFragmentManager.popBackStackImmediate() }
        assertTrue(a.navigateToTab(TvHomeFragment.LIBRARY_TAB_ID))
        assertFalse(a.navigateToTab(999))
        idle()
        home.startHeadersTransition(false)
        idle()
        UserController.withMyListManager { add(OttVideo().apply { id = 103 }).blockingAwait() }
        a.onBackPressed()
        assertTrue(home.isShowingHeaders && !a.isFinishing)
        a.onBackPressed()
        idle()
        assertEquals(listOf(103L), ViewModelProvider(a)[TvLibraryViewModel::class.java].libraryItems.value!!.map { it.id })
    }

    @Test
    fun t4_keysGoToSearchPurchaseAndPlayback() {
        launch()
        assertTrue(a.navigateToTab(TvHomeFragment.SEARCH_TAB_ID))
        idle()
        "pilot".forEach { a.onKeyDown(KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar()), key(KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar()))) }
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_SPACE, key(KeyEvent.KEYCODE_BUTTON_B)))
        idle(500)
        val search = all(home.childFragmentManager.fragments).filterIsInstance<TvSearchFragment>().single()
        assertEquals("Search: pilot", search.title)
        assertEquals("Pilot", (search.adapter.get(0) as Item).title)
        val product = BrandInteractor.getSiteApiClient().products().blockingGet().first { it.id == 2L }
        a.navigateToFragment(TvPurchaseProductFragment.newInstance(product))
        idle()
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.KEYCODE_BUTTON_A)))
        idle()
        assertEquals(a.getString(R.string.tv_purchase_not_completed), text(R.id.screen_status))
        a.navigateToFragment(TvPlaybackFragment.newInstance(101))
        idle()
        val controls = top().requireView().findViewById<View>(R.id.screen_status)
        assertTrue(!controls.isVisible && a.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER)) && controls.isVisible)
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER)))
        idle(3100)
        assertFalse(controls.isVisible)
        assertTrue(a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0f, 0f, 0)) && controls.isVisible)
    }

    @Test
    fun t5_forcedSignOutAndAsyncIntents() {
        launch()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://x.tv/file.pdf"))
        a.navigateToAsyncIntent(Single.just(intent))
        a.navigateToAsyncIntent(Single.error(ActivityNotFoundException()))
        idle()
        assertSame(intent, shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.general_actions_download_not_supported_error), ShadowToast.getTextOfLatestToast())
        prefs.privateOAuthToken = Gson().fromJson("""{"access_token":"bad","refresh_token":"bad"}""", OAuthToken::class.java)
        c.pause().resume()
        idle()
        assertEquals(a.getString(R.string.tv_forced_sign_out_title), shadowOf(dialog()).title)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(!prefs.isLoggedIn && a.isFinishing)
        assertEquals(TvHomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun t6_settingsSignedOutByLoginStateBehindParentalGate() {
        launch()
        settingsTab()
        assertEquals(
            listOf(Settings.RestorePurchase, Settings.SignUp, Settings.Login, Settings.ContinuousPlayback, Settings.LoopVideos, Settings.Support, Settings.Diagnostics, Settings.Legal),
            items(),
        )
        val continuous = prefs.continuousPlayback
        click { it == Settings.ContinuousPlayback }
        assertEquals(!continuous, prefs.continuousPlayback)
        click { it == Settings.RestorePurchase }
        assertEquals(a.getString(R.string.tv_restore_nothing_found), ShadowToast.getTextOfLatestToast())
        prefs.forceParentalGate = true
        click { it == Settings.Login }
        assertTrue(top() is ParentalGateFragment)
    }

    @Test
    fun t6_settingsSignedInManageDevicesDeleteAccountQa() {
        val email = signIn()
        prefs.qaServerEnabled = true
        launch()
        settingsTab()
        assertTrue(items().containsAll(listOf(Settings.ManageAccount, Settings.Logout, Settings.QA)) && Settings.Login !in items())
        click { it == Settings.ManageAccount }
        assertEquals(listOf(Settings.ManageDevices, Settings.DeleteAccount), items())
        click { it == Settings.ManageDevices }
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(a.getString(R.string.tv_sign_out_message), shadowOf(dialog()).message)
        dialog().dismiss()
        click { it == Settings.DeleteAccount }
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(!prefs.isLoggedIn && a.isFinishing)
        assertTrue(runCatching { RestClient.authApiServices.authenticateWithPassword(email, "secret1").blockingGet() }.isFailure)
    }

    @Test
    fun t7_diagnosticsInfoAndSpeedTest() {
        launch()
        settingsTab()
        click { it == Settings.Diagnostics }
        val diagnostics = top() as TVDiagnosticsFragment
        assertTrue(text(R.id.screen_text).contains("Device ID: ${prefs.deviceId}"))
        diagnostics.requireView().findViewById<View>(R.id.screen_button).performClick()
        settle(400) { text(R.id.screen_status).endsWith("Mbps") }
        assertTrue(Regex("Download speed: [0-9.]+ Mbps").matches(text(R.id.screen_status)))
    }
}
