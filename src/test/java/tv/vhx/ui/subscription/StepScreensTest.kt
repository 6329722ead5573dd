/*
 * Robolectric tests of the step screens inside AuthGateFragment (TV sign-in by activation code or
 * password, forgot password, sign-up) and of the parental gate on phone and TV. launch() sets
 * FEATURE_LEANBACK to match the activity it builds, TvHomeActivity or HomeActivity, then idles
 * three seconds. gate() launches the TV activity and navigates to an AuthGateFragment with a
 * chosen first step, and step<T>() returns that gate's most recent child of type T. Sign-in is
 * confirmed by assertSignedIn(): the auth gate is gone and prefs report a login. The parental gate
 * tests drive ParentalGateInteractor, and the ran flag records whether the guarded action ran.
 */
package tv.vhx.ui.subscription

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.AnswerResult
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.settle
import tv.vhx.standIn
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthGateFragment.FirstStep
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.ui.subscription.stepviews.signin.MagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import tv.vhx.util.XMLParserHelper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StepScreensTest {

    private val pw = "secret1"
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var activity: FragmentActivity
    /**
     * The cast fails if the launched activity is not a NavigationController.
     */
    private val nav get() = activity as NavigationController
    /**
     * Set only by the actions passed to ParentalGateInteractor; a new test instance starts it at
     * false.
     */
    private var ran = false

    @Before
    fun start() {
        ApiStandIn.start()
        // Set before every launch so the activity starts with browsing enabled.
        VHXApplication.preferences.isBrowsingEnabled = true
    }

    private fun launch(tv: Boolean = true) {
        // The system feature matches the activity chosen, so code that checks for leanback agrees
        // with it.
        shadowOf(VHXApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        activity = Robolectric.buildActivity(if (tv) TvHomeActivity::class.java else HomeActivity::class.java).setup().get()
        looper.idleFor(Duration.ofSeconds(3))
    }

    /**
     * Advances the main looper n seconds, one second at a time.
     */
    private fun tick(seconds: Int) = repeat(seconds) { looper.idleFor(Duration.ofSeconds(1)) }

    private fun newEmail() = "a${System.nanoTime()}@x.tv"

    private fun account() = newEmail().also { RestClient.authApiServices.createCustomer(it, pw).blockingAwait() }

    /**
     * Launches the TV activity first, then navigates to the new gate, settles, and returns it.
     */
    private fun gate(first: FirstStep) = AuthGateFragment.newInstance(first).also {
        launch()
        nav.navigateToFragment(it, null)
        settle()
    }

    /**
     * last() picks the most recently added matching step; it throws if there is none.
     */
    private inline fun <reified T> AuthGateFragment.step(): T = childFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * Looks only at the activity's top-level fragments, not nested children.
     */
    private inline fun <reified T> open() = activity.supportFragmentManager.fragments.any { it is T }

    private fun dialog(): AlertDialog {
        // Waits up to the bound of 200 for a dialog that is showing; the cast then fails if it is
        // not an AlertDialog.
        settle(200) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) = getButton(button).performClick().also { settle() }

    /**
     * Goes through OnBackPressedDispatcher, the path a system back press takes.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed().also { settle() }

    private fun assertSignedIn() {
        // settle waits for the gate to close before the combined check.
        settle(400) { !open<AuthGateFragment>() }
        assertTrue(!open<AuthGateFragment>() && VHXApplication.preferences.isLoggedIn)
    }

    /** A click on a field re-checks them; true when continue was enabled. */
    private fun TvSignUpStepFragment.submit(email: String, password: String): Boolean {
        // The password is set first; the email is then set and its field clicked, which re-checks
        // both fields.
        requireView().findViewById<TvIasActionView>(R.id.new_account_password_field).inputEditText.setText(password)
        requireView().findViewById<TvIasActionView>(R.id.new_account_email_field).apply { inputEditText.setText(email) }.performClick()
        tick(1)
        // Clicks continue, and returns isEnabled as read after that click.
        return requireView().findViewById<View>(R.id.new_account_continue_button).apply { performClick() }.isEnabled
    }

    private fun parentalGate(): View {
        VHXApplication.preferences.parentalGateEnabled = true
        // Enables the gate and asks the interactor to guard an action that sets ran, under the
        // event name "event".
        ParentalGateInteractor.createParentalGateOrDoAction(nav, "event") { ran = true }
        looper.idle()
        // single() requires exactly one gate and one child; the returned view holds the question
        // and answers.
        return activity.supportFragmentManager.fragments.filterIsInstance<ParentalGateFragment>().single()
            .childFragmentManager.fragments.single().requireView()
    }

    private fun View.question() = findViewById<TextView>(R.id.tv_question).text.toString()

    private fun View.answer(right: Boolean) {
        // single() fails unless exactly one XML question matches the one shown.
        val q = XMLParserHelper.getParentalGateQuestionsFromXML(context)!!.single { it.question == question() }
        listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button)
            .map { findViewById<View>(it) }
            .first { ((it as? TvIasActionView)?.text ?: (it as TextView).text.toString() == q.options[q.correctAnswerIndex!!]) == right }
            .performClick()
        looper.idle()
    }

    @Test
    fun tvSignInByActivationCode() {
        // A long expiry keeps the code from being renewed while the test reads and activates it.
        System.setProperty("vhx.standin.device_code", """{"interval":1,"expires_in":600}""")
        try {
            val step = gate(FirstStep.SIGN_IN).step<TvSignInStepFragment>()
            // The QR image appears once a code has been fetched; the code is the last line of the
            // description.
            settle(400) { step.binding.qrCode.drawable != null }
            val code = step.descriptionTextView!!.text.lines().last()
            assertEquals(200, standIn("activate", "user_code" to code, "email" to account()))
            assertSignedIn()
        } finally {
            System.clearProperty("vhx.standin.device_code")
        }
    }

    @Test
    fun tvSignInChecksInputThenUsesPassword() {
        val email = account()
        val b = gate(FirstStep.SIGN_IN).step<TvSignInStepFragment>().binding
        b.emailActionView.performClick()
        (shadowOf(dialog()).view as EditText).setText("not-an-email")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        b.passwordActionView.inputEditText.setText(pw)
        b.loginButton.performClick()
        // Login with the invalid email shows the invalid-input message, not a sign-in.
        assertEquals(VHXApplication.getString(R.string.access_invalid_login_input_text), shadowOf(dialog()).message)
        dialog().dismiss()
        b.emailActionView.inputEditText.setText(email)
        b.loginButton.performClick()
        assertSignedIn()
    }

    @Test
    fun tvForgotPasswordSendsSignInLink() {
        val email = account()
        val gate = gate(FirstStep.SIGN_IN)
        gate.step<TvSignInStepFragment>().binding.run {
            emailActionView.inputEditText.setText(email)
            forgotPasswordButton.performClick()
        }
        settle()
        assertTrue(gate.step<MagicLinkStepFragment>().descriptionTextView!!.text.contains(email))
        // Retries until activation answers 200, as the link request may not have reached the
        // server yet.
        settle(200) { standIn("activate-link", "email" to email) == 200 }
        assertSignedIn()
    }

    @Test
    fun tvSignUpCreatesAccountFromValidFields() {
        val step = gate(FirstStep.SIGN_UP).step<TvSignUpStepFragment>()
        assertTrue(step.requireView().findViewById<TextView>(R.id.subscription_step_disclaimer).text.contains("Terms of Service"))
        // An invalid email and a three-character password each leave continue disabled; a new
        // valid pair enables it and creates the account.
        assertFalse(step.submit("not-an-email", pw))
        assertFalse(step.submit(newEmail(), "123"))
        assertTrue(step.submit(newEmail(), pw))
        assertSignedIn()
    }

    @Test
    fun tvSignUpOfRegisteredEmailAndBack() {
        val existing = account()
        val gate = gate(FirstStep.SIGN_UP)
        val signUp = gate.step<TvSignUpStepFragment>()
        signUp.submit(existing, pw)
        // Negative on the already-registered dialog clears the email field; positive moves to
        // sign-in with the email filled in.
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("", signUp.requireView().findViewById<TvIasActionView>(R.id.new_account_email_field).text)
        signUp.submit(existing, pw)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(existing, gate.step<TvSignInStepFragment>().binding.emailActionView.text)
        // The first Back returns to the sign-up step, shown again; the second closes the auth
        // gate.
        back()
        assertFalse(signUp.isHidden)
        back()
        assertFalse(open<AuthGateFragment>())
    }

    @Test
    fun phoneParentalGateCountdownThenRightAnswer() {
        launch(tv = false)
        val step = parentalGate()
        val first = step.question()
        val tryAgain = step.findViewById<TextView>(R.id.try_again_text_view)
        step.answer(false)
        tick(9)
        // After nine seconds the wrong-answer view is shown and try-again is still disabled; it
        // enables at the tenth second.
        assertTrue(step.findViewById<View>(R.id.wrong_answer_container).isShown && !tryAgain.isEnabled)
        tick(1)
        assertTrue(tryAgain.isEnabled)
        tryAgain.performClick()
        // Trying again shows a different question.
        assertNotEquals(first, step.question())
        val results = mutableListOf<AnswerResult>()
        ParentalGateInteractor.answerResultLiveData.observe(activity) { results += it }
        step.answer(true)
        // The right answer posts AnswerResult(true, "event") and closes the gate, but the guarded
        // action has not run yet.
        assertTrue(!ran && AnswerResult(true, "event") in results && !open<ParentalGateFragment>())
        // The action runs only when handed to executeActionAfterParentalGateIsClosed after the
        // gate is closed.
        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(activity.supportFragmentManager) { ran = true }
        assertTrue(ran)
    }

    @Test
    fun tvParentalGateRetryRightAnswerAndBack() {
        launch()
        val step = parentalGate()
        val tryAgain = step.findViewById<View>(R.id.try_again_button)
        step.answer(false)
        tick(9)
        // On TV the same ten-second countdown applies to try_again_button.
        assertFalse(tryAgain.isEnabled)
        tick(1)
        assertTrue(tryAgain.isEnabled)
        tryAgain.performClick()
        step.answer(true)
        assertFalse(open<ParentalGateFragment>())
        parentalGate()
        // Back also closes a freshly opened gate.
        back()
        assertFalse(open<ParentalGateFragment>())
        VHXApplication.preferences.parentalGateEnabled = false
        // With the gate disabled, the action runs at once even with a null NavigationController.
        ParentalGateInteractor.createParentalGateOrDoAction(null, "event") { ran = true }
        assertTrue(ran)
    }
}
