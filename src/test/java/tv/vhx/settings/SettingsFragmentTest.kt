/*
 * Robolectric tests of the phone settings screen, reached by clicking the PROFILE tab of
 * HomeActivity. When a test needs a user, signIn() creates and authenticates one through
 * AuthViewModel against the server that setUp starts with ApiStandIn. open() then builds a fresh
 * activity, and the getters fm, profile and settings walk down to the SettingsFragment stored
 * under the tag "settings". Rows are found by preference key and clicked, and the main looper is
 * settled before each assertion so transactions, dialogs and intents have landed.
 * VHXApplication.preferences is state shared with the app, so flags such as parentalGateEnabled
 * are set before open() or before the click that reads them.
 */
package tv.vhx.settings

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.getString
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.ReceiptData
import tv.vhx.controllers.UserController
import tv.vhx.extension.signUpLabel
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem.PROFILE
import tv.vhx.settle
import tv.vhx.standIn
import tv.vhx.standin.ApiStandIn
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.util.Branded
import tv.vhx.util.XMLParserHelper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * Assigned only by open(); every getter below that goes through it throws until open() has
     * run.
     */
    private lateinit var activity: HomeActivity
    /**
     * A getter, so each access reads the application's current preferences object.
     */
    private val prefs get() = VHXApplication.preferences
    private val fm get() = activity.supportFragmentManager
    /**
     * The profile tab fragment is tagged with the enum name; its child manager holds the settings
     * screen and its sub-screens. The !! fails fast when the tab was never opened.
     */
    private val profile get() = fm.findFragmentByTag(PROFILE.name)!!.childFragmentManager
    /**
     * Throws ClassCastException if the "settings" tag is ever held by another fragment type.
     */
    private val settings get() = profile.findFragmentByTag("settings") as SettingsFragment

    /**
     * Started before each test so that signIn() and the permission refreshes have a server to
     * call.
     */
    @Before fun setUp() { ApiStandIn.start() }

    /**
     * BillingViewModel keeps the store purchase outside the test instance, so the receipt set in
     * accessActionsBehindParentalGate is cleared here to keep it out of later tests.
     */
    @After fun tearDown() = BillingViewModel.setStorePurchase(null)

    /**
     * The nanoTime suffix gives each call a new email; a second sign-up with the same email is
     * refused (422 in AuthViewModelTest). andThen subscribes to authenticate only after
     * createAccount completes. Returns the email for tests that need it.
     */
    private fun signIn(): String {
        val email = "s${System.nanoTime()}@x.tv"
        val model = AuthViewModel()
        var done = false
        // The two-argument subscribe callback runs on both success and error, so done also turns
        // true when sign-in fails; the failure then shows only in later assertions.
        model.createAccount(UserAuthentication(email, "secret1"), NewUserSettings())
            .andThen(model.authenticate(email, "secret1")).subscribe { _, _ -> done = true }
        settle(200) { done }
        return email
    }

    /** The phone app, welcome gate passed, on the PROFILE tab chosen in its tab bar. */
    private fun open() {
        // Set before the activity is built so that the launch sees browsing enabled.
        prefs.isBrowsingEnabled = true
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Advances the main looper's clock two seconds so delayed launch work runs before the tab
        // bar is read.
        idle(2)
        (fm.findFragmentById(R.id.home_tab_bar)!!.view as ViewGroup).getChildAt(PROFILE.ordinal)
            .findViewById<View>(R.id.tab_label).performClick()
        settle()
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task posted up to that
     * time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun row(key: String) = settings.findPreference<Preference>(key)!!
    /**
     * Settles after the click so any fragment, dialog or intent it starts is present for the next
     * line.
     */
    private fun click(key: String) = row(key).performClick().also { settle() }
    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog, and fails on null if
     * no dialog was ever shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Sub-settings replace the settings screen in settings_container, so this returns whichever
     * screen currently fills it.
     */
    private fun top() = profile.findFragmentById(R.id.settings_container)
    /**
     * Drops fragments that are being popped, so a closed gate does not still count as shown.
     */
    private fun shown() = fm.fragments.filter { !it.isRemoving }
    /**
     * Both consumers are empty, so a failed refresh is ignored; settle lets the new permissions
     * reach prefs and the rows.
     */
    private fun refreshPermissions() = AccessApiClient.updateUserPermissions().subscribe({}, {}).also { settle() }
    /**
     * Searches only the top-level preferences of the screen; first() throws NoSuchElementException
     * when no title matches the string resource.
     */
    private fun PreferenceFragmentCompat.click(title: Int) = preferenceScreen.run {
        (0 until preferenceCount).map(::getPreference).first { it.title == getString(title) }.performClick()
        settle()
    }

    /**
     * Reads the question on screen, finds it in the question list parsed from XML, and clicks the
     * clickable TextView whose text is the correct option. single() fails if more than one gate is
     * shown.
     */
    private fun passGate() {
        val view = shown().filterIsInstance<ParentalGateFragment>().single().requireView()
        val question = view.findViewById<TextView>(R.id.tv_question).text.toString()
        val q = XMLParserHelper.getParentalGateQuestionsFromXML(activity)!!.first { it.question == question }
        view.allViews.filterIsInstance<TextView>().first { it.isClickable && it.text == q.options[q.correctAnswerIndex!!] }.performClick()
        settle()
    }

    /**
     * open() runs twice because the rows are read when a new activity builds the screen, so the
     * changed login state needs a fresh activity.
     */
    @Test
    fun rowsFollowLoginState() {
        open()
        assertTrue(row("logged_out_account_heading").isVisible && row("restore_purchase").isVisible && row("app_version").isVisible)
        assertFalse(row("logged_in_account_heading").isVisible || row("display_name_label").isVisible || row("qa_settings").isVisible)
        assertEquals(getString(Branded.signUpLabel), row("sign_up").title)
        signIn()
        // Set before the second open() so qa_settings is shown once signed in.
        prefs.qaServerEnabled = true
        open()
        assertTrue(row("logged_in_account_heading").isVisible && row("display_name_label").isVisible && row("qa_settings").isVisible)
        assertFalse(row("logged_out_account_heading").isVisible)
        assertEquals(getString(R.string.general_name_placeholder_text), row("display_name").title)
    }

    @Test
    fun changesDisplayNameOnTheServer() {
        signIn()
        open()
        // settle stops on whichever comes first: the new name stored in prefs (success) or any
        // toast (failure).
        fun rename(name: String) {
            click("display_name")
            dialog().window!!.decorView.allViews.filterIsInstance<EditText>().single().setText(name)
            dialog().getButton(BUTTON_POSITIVE).performClick()
            settle(200) { prefs.userName == name || ShadowToast.getLatestToast() != null }
        }
        rename("Bob")
        // Reloads the user from the server, so the checks below see the name the server kept, not
        // only the local edit.
        refreshPermissions()
        assertEquals("Bob", prefs.userName)
        assertEquals("Bob", row("display_name").title)
        // After the account is deleted, the next rename must fail: an error toast appears and the
        // row keeps "Bob".
        UserController.deleteAccount().blockingAwait()
        idle(1)
        rename("Cy")
        assertEquals(getString(R.string.profile_form_error), ShadowToast.getTextOfLatestToast())
        assertEquals("Bob", row("display_name").title)
    }

    @Test
    fun opensSubSettings() {
        signIn()
        open()
        click("manage_account")
        // The version footer must be hidden while a sub-screen fills the settings container.
        assertFalse(activity.findViewById<View>(R.id.profile_version).isShown)
        (top() as ManageAccountFragment).click(R.string.tv_settings_restore_purchase)
        // Restore purchase returns the settings screen to the container and opens the restore
        // screen in gate_container.
        assertSame(settings, top())
        assertTrue(profile.findFragmentById(R.id.gate_container) is ManageAccountRestoreFragment)
        profile.popBackStack()
        click("app_settings")
        (top() as AppSettingsFragment).click(R.string.tv_settings_continuous_playback)
        assertFalse(prefs.continuousPlayback)
        profile.popBackStack()
        // popBackStack is asynchronous, so the pop must run before the next row is clicked.
        settle()
        click("legal")
        (top() as LegalFragment).click(R.string.general_privacy_policy_text)
        // The privacy policy row starts an activity whose data is the branded policy URL.
        assertEquals(Branded.privacyPolicyUrl, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun rateAppAndHelpCenterBehindParentalGate() {
        prefs.parentalGateEnabled = true
        open()
        click("help_center")
        // With the gate enabled, the first click starts nothing until the right answer is given.
        assertNull(shadowOf(activity).nextStartedActivity)
        passGate()
        assertEquals(Branded.helpCenterUrl, shadowOf(activity).nextStartedActivity.dataString)
        idle(1)
        click("rate_app")
        passGate()
        // The rate-app intent is started from the application context, so it is read from the
        // application's shadow; its data ends with "=" and the store package name.
        assertTrue(shadowOf(activity.application).nextStartedActivity.dataString!!.endsWith("=${Branded.storePackageName}"))
    }

    @Test
    fun signsOut() {
        signIn()
        open()
        click("sign_out")
        // Confirms the sign-out dialog; settle lets the logout reach prefs and the rows.
        dialog().getButton(BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(prefs.isLoggedIn)
        assertTrue(row("logged_out_account_heading").isVisible)
    }

    @Test
    fun accessActionsBehindParentalGate() {
        prefs.parentalGateEnabled = true
        open()
        click("log_in")
        assertFalse(shown().any { it is AuthGateFragment })
        passGate()
        assertTrue(shown().any { it is AuthGateFragment && it.requireView().isShown })
        // Closes the auth gate, and the gate is disabled so restore_purchase acts without a
        // question.
        fm.popBackStack()
        prefs.parentalGateEnabled = false
        // With a store purchase present, restore_purchase saves it as unsent receipt data and
        // opens the auth gate, not the restore screen in gate_container.
        BillingViewModel.setStorePurchase(ReceiptData("1", "token", null, false))
        click("restore_purchase")
        assertEquals("token", prefs.unsentReceiptData?.purchaseToken)
        assertNull(profile.findFragmentById(R.id.gate_container))
        assertTrue(shown().any { it is AuthGateFragment && it.requireView().isShown })
    }

    @Test
    fun subscribeRowBranches() {
        val email = signIn()
        open()
        val subscribe = row("subscribe")
        assertTrue(subscribe.isVisible)
        assertEquals(getString(R.string.subscription_create_account_button_free_trial), subscribe.title)
        prefs.unsentReceiptData = ReceiptData("1", "t", null, true)
        refreshPermissions()
        assertEquals(getString(R.string.subscription_tvod_purchase_pending_button), subscribe.title)
        assertFalse(row("restore_purchase").isVisible)
        prefs.unsentReceiptData = ReceiptData("1", "t", null, false)
        refreshPermissions()
        assertEquals(getString(R.string.subscription_resume_registration_button), subscribe.title)
        prefs.unsentReceiptData = null
        // Registers a receipt for the signed-in email with the server through standIn, so the next
        // refresh finds a purchase.
        standIn("receipts", "email" to email, "product_id" to "1", "purchase_token" to "p$email")
        refreshPermissions()
        assertFalse(subscribe.isVisible)
    }
}
