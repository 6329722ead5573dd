/*
 * Robolectric tests of TvHomeActivity, the leanback home, covering launch content, deep links,
 * back-stack navigation, key and motion input, forced sign-out and the settings grid. start()
 * builds and resumes the activity through an ActivityController, kept so tests can pause, resume
 * and deliver new intents, then idles 3.5 seconds of main-looper time. signIn() writes an OAuth
 * token straight into prefs with blocking API calls rather than the UI, and addToList() stores a
 * video in My List; both run before start() when the content must load at launch. The action
 * helpers (click, ok, tab) idle after acting, so assertions see the work the action posted to the
 * main looper.
 */
package tv.vhx.tv

import android.app.AlertDialog
import android.content.*
import android.os.Looper
import android.view.*
import android.view.KeyEvent.*
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import androidx.leanback.widget.*
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.shadows.*
import tv.vhx.*
import tv.vhx.api.RestClient.authApiServices
import tv.vhx.api.analytics.*
import tv.vhx.api.models.authentication.*
import tv.vhx.api.models.product.*
import tv.vhx.controllers.*
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.details.*
import tv.vhx.tv.home.*
import tv.vhx.tv.home.library.*
import tv.vhx.tv.home.search.*
import tv.vhx.tv.home.settings.*
import tv.vhx.tv.home.settings.*
import tv.vhx.tv.player.*
import tv.vhx.ui.access.*
import tv.vhx.ui.product.tv.*
import tv.vhx.ui.subscription.TvIasActionView

@RunWith(RobolectricTestRunner::class)
class TvHomeActivityTest {
    /**
     * Kept as a field so tests can call pause(), resume() and newIntent() on the same activity.
     */
    private lateinit var c: ActivityController<TvHomeActivity>
    private val a get() = c.get()
    private val prefs get() = VHXApplication.preferences
    /**
     * The cast fails if the content fragment is not a TvHomeFragment.
     */
    private val home get() = a.contentFragment as TvHomeFragment

    @Before
    fun setUp() = ApiStandIn.start().let {}

    private fun start() {
        c = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        idle(3500)
    }

    /**
     * Settles, advances the main looper's clock by ms (300 by default), then settles again so work
     * posted by the delayed tasks also runs.
     */
    private fun idle(ms: Long = 300) = settle().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle() }

    /**
     * A new email each call; the account is created, and the token from password login is stored
     * in prefs, all with blocking calls before any UI reads them.
     */
    private fun signIn() = "tv${System.nanoTime()}@x.tv".let {
        authApiServices.createCustomer(it, "secret1").blockingAwait()
        prefs.privateOAuthToken = authApiServices.authenticateWithPassword(it, "secret1").blockingGet()
    }

    /**
     * The video carries only its id; blockingAwait keeps the next step from starting until the add
     * finishes.
     */
    private fun addToList(id: Long) = UserController.withMyListManager { add(OttVideo().also { it.id = id }).blockingAwait() }
    /**
     * Flattens the fragment tree depth-first, each parent before its children, so nested settings
     * grids are reachable.
     */
    private fun all(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
    /**
     * The last fragment that is not hidden is the one added most recently to the activity's
     * manager.
     */
    private fun top() = a.supportFragmentManager.fragments.last { !it.isHidden }
    private fun view(id: Int, f: Fragment = top()) = f.requireView().findViewById<TextView>(id)
    private fun text(id: Int, f: Fragment = top()) = "${view(id, f).text}"
    /**
     * Taking the last visible grid picks a nested sub-grid (such as ManageAccount's) over its
     * parent.
     */
    private fun grid() = all(a.supportFragmentManager.fragments).filterIsInstance<TvSettingsGridFragment>().last { it.isVisible }
    private fun list(ad: ObjectAdapter) = (0 until ad.size()).map { ad.get(it) }
    private fun items() = list(grid().adapter)
    /**
     * Calls the grid's click handler directly with nulls for view holder and row, skipping focus
     * and key input.
     */
    private fun click(item: Any) = grid().onItemClicked(null, item, null, null).also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
    /**
     * Builds only the down event, as onKeyDown needs.
     */
    private fun key(code: Int) = KeyEvent(ACTION_DOWN, code)
    /**
     * Sends down then up through dispatchKeyEvent, as a real remote press does.
     */
    private fun press(code: Int) = listOf(ACTION_DOWN, ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, code)) }
    /**
     * Reads the activity-scoped library view model; the !! fails if the library was never loaded.
     */
    private fun library() = ViewModelProvider(a)[TvLibraryViewModel::class.java].libraryItems.value!!.map { it.id }
    private fun toast(id: Int) = assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast())
    /**
     * navigateToTab must return true, or the test fails here.
     */
    private fun tab(id: Long = TvHomeFragment.SETTINGS_TAB_ID) = assertTrue(a.navigateToTab(id)).also { idle() }

    @Test
    fun launch() {
        // Counts INSTALL platform events before and after launch; the launch must add exactly one.
        fun installs() = AnalyticsClient.platformEvents.count { it.type == PlatformEventType.INSTALL }
        val before = installs()
        signIn()
        addToList(102)
        start()
        // The home rows, in order, come from the catalogue the server serves, followed by My List,
        // Search and Settings.
        assertEquals("[Featured, Voyages, The Long Night, My List, Search, Settings]", "${list(home.adapter).map { (it as Row).headerItem.name }}")
        // After the 3.5 seconds of start(), the splash view must be gone.
        assertNull(a.findViewById<View>(R.id.splashscreen))
        assertEquals(listOf(102L), library())
        assertEquals(before + 1, installs())
    }

    @Test
    fun deepLinks() {
        start()
        // Each link goes through newIntent as a new intent to the running activity, idles a
        // second, and returns the fragment then on top.
        fun open(path: String) = c.newIntent(Intent.parseUri("https://x.tv/$path", 0)).run { idle(1000); top() }
        assertEquals("Pilot", text(R.id.screen_title, open("videos/101") as TvItemDetailsFragment))
        assertEquals(10L, open("collections/10").requireArguments().getLong("collectionId"))
        assertEquals(102L, open("collections/10/videos/102").requireArguments().getLong("videoId"))
        assertEquals("Harbour Concert (recording)", text(R.id.screen_title, open("live_events/401") as TvPlaybackFragment))
        // An unknown video id leaves the home fragment on top.
        assertSame(home, open("videos/999"))
        open("live_events/402")
        // A latest dialog must exist after this link, and it must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun navigation() {
        signIn()
        start()
        val details = TvItemDetailsFragment.newInstance(OttVideo())
        // Both details screens use the tag "d"; the top stays the first one, so a second
        // navigation with the same tag does not cover it.
        for (f in listOf(details, TvItemDetailsFragment.newInstance(OttVideo()))) a.navigateToFragment(f, "d").also { idle() }
        assertSame(details, top())
        // Each gate type goes to its own container: the subscription gate to gate_container, the
        // TVOD gate to container; the parent view's id tells which.
        for ((f, container) in listOf(SubscriptionGateFragment() to R.id.gate_container, TvodGateFragment.newInstance(2) to R.id.container)) {
            a.navigateToFragment(f).also { idle() }
            assertEquals(container, (top().requireView().parent as View).id)
        }
        // popBackStackImmediate returns false once the stack is empty, which ends the loop.
        while (a.supportFragmentManager.popBackStackImmediate()) idle()
        tab(TvHomeFragment.LIBRARY_TAB_ID)
        // false hides the headers, so the first Back below must bring them back.
        home.startHeadersTransition(false).also { idle() }
        addToList(103)
        // Back as a key; the two frames a device draws let leanback's transition run.
        fun back() = press(KEYCODE_BACK).also { repeat(2) { a.window.decorView.viewTreeObserver.dispatchOnPreDraw() }; idle() }
        back()
        // The first Back returns focus to the headers and must not finish the activity.
        assertTrue(home.headersSupportFragment.verticalGridView.hasFocus() && !a.isFinishing)
        back()
        // After the second Back, the library model holds only the video added while the tab was
        // open.
        assertEquals(listOf(103L), library())
    }

    @Test
    fun keysAndMotion() {
        start()
        tab(TvHomeFragment.SEARCH_TAB_ID)
        // Types P, I, L, O, T as separate key presses; the search title shows the query in lower
        // case.
        for (ch in "PILOT") keyCodeFromString("KEYCODE_$ch").let { a.onKeyDown(it, key(it)) }
        idle(500)
        val search = home.mainFragment as TvSearchFragment
        assertEquals("Search: pilot", search.title)
        assertEquals("Pilot", (search.adapter.get(0) as OttVideo).title)
        a.navigateToFragment(TvPurchaseProductFragment.newInstance(OTTProduct(2, "Rent", "$3", false))).also { idle() }
        // Button A on the purchase screen must be handled (true); the purchase does not complete,
        // so the status shows the not-completed text.
        assertTrue(a.onKeyDown(KEYCODE_BUTTON_A, key(KEYCODE_BUTTON_A)).also { idle() })
        assertEquals(a.getString(R.string.tv_purchase_not_completed), text(R.id.screen_status))
        a.navigateToFragment(TvPlaybackFragment.newInstance(101)).also { idle() }
        val controls = view(R.id.screen_status)
        // The playback controls start hidden, and a d-pad center press must be handled and show
        // them.
        assertTrue(!controls.isShown && a.dispatchKeyEvent(key(KEYCODE_DPAD_CENTER)) && controls.isShown)
        // 3.1 seconds without input hides the controls again; a hover move then shows them and is
        // reported as handled.
        idle(3100)
        assertFalse(controls.isShown)
        assertTrue(a.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0f, 0f, 0)) && controls.isShown)
    }

    @Test
    fun signOutAndIntents() {
        start()
        // Two pause/resume cycles with no token stored; the bad token is stored only before the
        // third.
        repeat(2) { c.pause().resume() }
        prefs.privateOAuthToken = OAuthToken("bad", "bad")
        c.pause().resume().also { idle() }
        // Resuming with the bad token must show exactly one dialog whose base context is this
        // activity: the forced sign-out.
        assertEquals(1, ShadowDialog.getShownDialogs().count { (it.context as ContextWrapper).baseContext == a })
        assertEquals(a.getString(R.string.tv_forced_sign_out_title), shadowOf(dialog()).title)
        ok()
        assertTrue(!prefs.isLoggedIn && a.isFinishing)
        // Confirming logs out, finishes the activity and starts the same component again.
        assertEquals(a.componentName, shadowOf(a).nextStartedActivity.component)
        val intent = Intent("open")
        a.navigateToAsyncIntent(Single.just(intent))
        // A Single that errors with ActivityNotFoundException starts nothing and shows the
        // download-not-supported toast, while the successful one starts its intent unchanged.
        a.navigateToAsyncIntent(Single.error(ActivityNotFoundException())).also { idle() }
        assertSame(intent, shadowOf(a).nextStartedActivity)
        toast(R.string.general_actions_download_not_supported_error)
    }

    @Test
    fun settingsByLoginState() {
        // Set before start() so the grid includes the QA item.
        prefs.qaServerEnabled = true
        start()
        tab()
        assertEquals("[RestorePurchase, SignUp, Login, ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal, QA]", "${items()}")
        val continuous = prefs.continuousPlayback
        click(Settings.ContinuousPlayback)
        assertEquals(!continuous, prefs.continuousPlayback)
        click(Settings.RestorePurchase)
        // With no purchase to restore, the click shows the nothing-found toast.
        toast(R.string.tv_restore_nothing_found)
        prefs.forceParentalGate = true
        // Parental gate forced and the leanback feature set before the click, so Login first shows
        // the gate.
        shadowOf(a.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true)
        click(Settings.Login)
        // The question and the answer buttons are in the gate's last child fragment.
        val gate = top().also { assertTrue(it is ParentalGateFragment) }.childFragmentManager.fragments.last()
        val q = tv.vhx.util.XMLParserHelper.getParentalGateQuestionsFromXML(a)!!.first { it.question == text(R.id.tv_question, gate) }
        val answer = listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button)
            .map { gate.requireView().findViewById<TvIasActionView>(it) }.first { it.text == q.options[q.correctAnswerIndex!!] }
        // As the d-pad does: down moves the focus to the right answer, center presses it.
        repeat(8) { if (!answer.isFocused) a.window.decorView.findFocus()?.focusSearch(View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN) }
        press(KEYCODE_DPAD_CENTER).also { idle() }
        // Passing the gate opens the auth gate with SIGN_IN as its first step, read from its
        // arguments.
        assertEquals(AuthGateFragment.FirstStep.SIGN_IN.name, top().arguments?.getString("AuthGateFragment.firstStep"))
        prefs.forceParentalGate = false
        a.supportFragmentManager.popBackStackImmediate()
        signIn()
        // pause/resume reloads the settings; settle waits until the signed-in grid, shown by its
        // Logout item, is present.
        c.pause().resume().also { settle(200) { "Logout" in "${items()}" } }
        assertEquals("[Subscribe, RestorePurchase, ManageAccount, ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal, Logout, QA]", "${items()}")
        click(Settings.ManageAccount)
        assertEquals("[ManageDevices, DeleteAccount]", "${items()}")
        click(Settings.ManageDevices)
        // Confirming Manage Devices leads to a second dialog whose message is the sign-out text.
        ok()
        assertEquals(a.getString(R.string.tv_sign_out_message), shadowOf(dialog()).message)
        dialog().dismiss()
        click(Settings.DeleteAccount)
        ok()
        // Confirming Delete Account logs out and finishes the activity.
        assertTrue(!prefs.isLoggedIn && a.isFinishing)
    }

    @Test
    fun diagnostics() {
        start()
        tab()
        click(Settings.Diagnostics)
        // The diagnostics screen must show the device ID stored in prefs.
        assertTrue(top() is TVDiagnosticsFragment && text(R.id.screen_text).contains("Device ID: ${prefs.deviceId}"))
        view(R.id.screen_button).performClick()
        // The button starts a speed test; settle waits until the status ends with "Mbps", and the
        // regex then checks the whole line.
        settle(400) { text(R.id.screen_status).endsWith("Mbps") }
        assertTrue(Regex("Download speed: [0-9.]+ Mbps").matches(text(R.id.screen_status)))
    }
}
