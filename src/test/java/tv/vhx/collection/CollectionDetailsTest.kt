/*
 * Robolectric tests of the collection details screen, run against the local API from ApiStandIn.
 * They open collections through HomeActivity, wait for texts to appear, tap views by their text,
 * and check preferences, the view model, toasts, dialogs and started activities. Helpers flatten
 * the decor view tree to find shown TextViews. Every tap or open lets the main looper settle and
 * moves its clock on, so delayed posts run. The tests cover description expand, sorting,
 * call-to-action reload after sign-in, season choice from preferences and deep links, gates,
 * extra-file rows and the manage-subscription screen on each platform.
 */
package tv.vhx.collection

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.*
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import tv.vhx.*
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.collection.viewholders.ExtraFileViewHolder
import tv.vhx.home.HomeActivity
import tv.vhx.standin.ApiStandIn
import tv.vhx.ui.access.*
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters
import tv.vhx.util.XMLParserHelper
import tv.vhx.video.VideoDetailsFragment
import java.time.Duration

/**
 * The 3000dp-tall screen lets the lists lay out all their rows, so text lookups find items without
 * scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class CollectionDetailsTest {
    private lateinit var activity: HomeActivity
    private val prefs get() = VHXApplication.preferences
    private val fm get() = activity.supportFragmentManager
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Gets the ItemDetailsViewModel of the newest collection details fragment not being removed,
     * keyed by the class name. It throws if no such fragment is open.
     */
    private val vm get() = ViewModelProvider(frag<CollectionDetailsFragment>()!!)[ItemDetailsViewModel::class.java.name, ItemDetailsViewModel::class.java]

    @Before
    fun setUp() {
        ApiStandIn.start()
        prefs.isBrowsingEnabled = true
        // No notification prompt (opening a collection offers one).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Lets startup requests and timed UI steps finish before any test runs.
        pass(2000)
    }

    /**
     * Settles, moves the looper clock on by ms so delayed posts run, then settles again for work
     * those posts started.
     */
    private fun pass(ms: Long = 0) {
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /**
     * Depth-first list of the root and every descendant, root first.
     */
    private fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

    /**
     * The first shown TextView in tree order whose text equals the given text exactly; null when
     * none matches.
     */
    private fun view(text: String) = views().firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }
    private fun shown(vararg texts: String) = texts.all { view(it) != null }
    private fun titles() = views().filter { it.id == R.id.item_title }.map { "${(it as TextView).text}" }
    /**
     * Fails the test through !! when no shown view has the text.
     */
    private fun tap(text: String) = view(text)!!.performClick().also { pass(400) }
    /**
     * Skips fragments being removed, so a popped or replaced screen is not returned.
     */
    private inline fun <reified T : Fragment> frag() = fm.fragments.filterIsInstance<T>().lastOrNull { !it.isRemoving }

    /**
     * Up to 400 rounds. Each check also moves the looper clock on by 20 ms, so timed posts run
     * while waiting, and the wait stops as soon as the check holds.
     */
    private fun waitFor(check: () -> Boolean) = settle(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); check() }

    /**
     * nanoTime gives a new email on every call, so each sign-in creates a new customer.
     */
    private fun signIn() = "c${System.nanoTime()}@x.tv".let {
        RestClient.authApiServices.createCustomer(it, "secret1").blockingAwait()
        prefs.privateOAuthToken = RestClient.authApiServices.authenticateWithPassword(it, "secret1").blockingGet()
    }

    private fun open(id: Long, until: String?, season: Int? = null) {
        activity.navigateToFragment(CollectionDetailsFragment.newInstance(id, params = season?.let { DeepLinkParameters(season = it) }), "$id")
        // With no text to wait for, any toast ends the wait; the error case below uses this.
        waitFor { if (until != null) shown(until) else ShadowToast.shownToastCount() > 0 }
        pass(300)
    }

    @Test
    fun movieDetailsSortDescriptionReloadAndErrors() {
        open(20, "Poster")
        assertTrue(shown("The Long Night", "4 items", "Film, trailer and extras.", "Lea Vos", "Ida Berg", "winter", "Sign in to watch"))
        tap("More")
        tap("Less")
        assertTrue(shown("More"))
        tap("Sort")
        // The second sort option gives the alphabetical order asserted below.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        waitFor { titles().firstOrNull() == "Poster" }
        assertEquals(listOf("Poster", "Shooting script", "The Long Night", "The Long Night (trailer)"), titles())
        signIn()
        // Signing in alone does not change the buttons. After the reload, a customer without a
        // purchase sees "Subscribe to watch".
        vm.reloadCallToActions()
        waitFor { shown("Subscribe to watch") }
        assertFalse(shown("Sign in to watch"))
        // Collection 999 does not exist on the local API, so the load ends in a toast that
        // mentions 404.
        open(999, null)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"))
    }

    @Test
    fun seriesSeasonSavedOrDeepLinked() {
        signIn()
        open(10, "Pilot")
        assertTrue(shown("Voyages", "Season 1"))
        // Opening series 10 stores its first season, id 11, as the selection.
        assertEquals(11L, prefs.getSelectedSeason(10))
        prefs.setSelectedSeason(10, 12)
        // A stored selection of 12 opens Season 2, and the first season's episode is not shown.
        open(10, "Return")
        assertTrue(shown("Season 2") && !shown("Pilot"))
        // A deep-link season of 5 ends on season id 11, and a season of 1 ends on id 12; each is
        // stored and neither shows a toast.
        open(10, "Pilot", 5)
        assertEquals(11L, prefs.getSelectedSeason(10))
        open(10, "Return", 1)
        assertEquals(12L, prefs.getSelectedSeason(10))
        assertNull(ShadowToast.getTextOfLatestToast())
        val empty = ItemDetailsViewModel(false)
        // For a series the API cannot load, the context handler still has to end in a false
        // loading flag.
        runBlocking { ItemDetailsContextHandler(empty, this)(ItemContext(Collection().apply { id = 999; type = CollectionType.SERIES })) }
        assertFalse(empty.isLoadingContent.value)
    }

    @Test
    fun callToActionPresses() {
        open(20, "Sign in to watch")
        tap("Sign in to watch")
        assertNotNull(frag<AuthGateFragment>())
        fm.popBackStackImmediate()
        // With the parental gate on, the same press first shows a parental question instead of the
        // auth gate.
        prefs.parentalGateEnabled = true
        tap("Sign in to watch")
        assertNull(frag<AuthGateFragment>())
        val gate = frag<ParentalGateFragment>()!!.requireView()
        // Finds the shown question among those in the XML file, then clicks the option whose text
        // is its correct answer; the auth gate then follows.
        val q = XMLParserHelper.getParentalGateQuestionsFromXML(activity)!!.first { it.question == gate.findViewById<TextView>(R.id.tv_question).text }
        listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button)
            .map { gate.findViewById<TextView>(it) }.first { it.text == q.options[q.correctAnswerIndex!!] }.performClick()
        pass(400)
        assertNotNull(frag<AuthGateFragment>())
        fm.popBackStackImmediate()
        val video = ItemContext(VHXApplication.apiClient.video(102).get().blockingGet())
        // Each watch action opens the details of video 102 ("Crossing"), and popping it leaves no
        // video details fragment behind.
        listOf(CallToAction.StartWatching(video), CallToAction.ResumeWatching(video), CallToAction.StartOver(video)).forEach {
            vm.onCallToActionButtonPressed(it)
            waitFor { shown("Crossing") }
            assertTrue(shown("Crossing"))
            fm.popBackStackImmediate()
            assertNull(frag<VideoDetailsFragment>())
        }
        // A reminder starts an ACTION_INSERT activity whose title extra is the video's title.
        vm.onCallToActionButtonPressed(CallToAction.SetReminder(video))
        pass()
        val reminder = app.nextStartedActivity
        assertEquals(Intent.ACTION_INSERT to "Crossing", reminder.action to reminder.getStringExtra("title"))
    }

    @Test
    fun extraFileRows() {
        open(20, "Poster")
        val script = view("Shooting script")!!.parent as View
        val poster = view("Poster")!!.parent as View
        fun View.at(id: Int) = findViewById<View>(id)
        assertEquals(".pdf", (script.at(R.id.extension) as TextView).text)
        // The locked script row shows its extension and lock overlay with no thumbnail; the poster
        // row is the reverse.
        assertTrue(script.at(R.id.thumbnail).isInvisible && script.at(R.id.lock_overlay).isVisible && shown("The film's script"))
        assertTrue(poster.at(R.id.thumbnail).isVisible && poster.at(R.id.extension).isInvisible && !poster.at(R.id.lock_overlay).isVisible)
        poster.performClick()
        pass(400)
        // An unlocked image opens an activity on its URL.
        assertEquals("https://files.example.com/long-night-poster.jpg", app.nextStartedActivity.dataString)
        script.performClick()
        pass(400)
        // A locked file sends a signed-out user to the sign-in step of the auth gate.
        assertEquals("SIGN_IN", frag<AuthGateFragment>()!!.arguments?.getString("AuthGateFragment.firstStep"))
        ((poster.parent as RecyclerView).findContainingViewHolder(poster) as ExtraFileViewHolder).clear()
        assertEquals("", "${(poster.at(R.id.item_title) as TextView).text}")
        poster.performClick()
        pass()
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun manageSubscriptionPerPlatform() {
        // Sets the stored subscription source and adds a new ManageSubscriptionFragment. It then
        // checks the message (platform name, or the web text when there is no account name), that
        // the button shows only when a URI is expected, and the URI a click opens.
        fun check(source: String?, account: String?, uri: String?) {
            prefs.userSubscriptionInfo = source?.let(::UserSubscriptionInfo)
            val screen = ManageSubscriptionFragment()
            fm.beginTransaction().add(android.R.id.content, screen).commitNow()
            val button = screen.requireView().findViewById<View>(R.id.manage_subscription_button)
            val message = account?.let { activity.getString(R.string.settings_manage_subscription_platforms_message_text, it) }
                ?: activity.getString(R.string.settings_manage_subscription_web_message_text)
            assertEquals(message, screen.requireView().findViewById<TextView>(R.id.manage_subscription_message).text)
            assertEquals(uri != null, button.isVisible)
            button.performClick()
            assertEquals(uri, app.nextStartedActivity?.dataString)
        }
        // No source gives the web message and the site URI.
        check(null, null, ManageSubscriptionFragment.SITE_DOMAIN_URI)
        check("android", "Google Play", ManageSubscriptionFragment.GOOGLE_PLAY_SUBS_URI)
        // Fire TV and Roku show their platform message with no button.
        check("fire-tv", "Amazon", null)
        check("roku", "Roku", null)
        // With the manufacturer set to Amazon, a fire-tablet source opens the Amazon store, while
        // android-tv shows Google Play with no button.
        ShadowBuild.setManufacturer("Amazon")
        check("fire-tablet", "Amazon", ManageSubscriptionFragment.AMAZON_STORE_SUBS_URI)
        check("android-tv", "Google Play", null)
    }
}
