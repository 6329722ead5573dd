package tv.vhx.ui.subscription

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import tv.vhx.settle
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthGateFragment.FirstStep
import tv.vhx.ui.subscription.stepviews.signin.MagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StepScreensTest {

    private val pw = "secret1"
    private lateinit var activity: TvHomeActivity

    @Before
    fun start() {
        ApiStandIn.start()
        shadowOf(VHXApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun newEmail() = "a${System.nanoTime()}@x.tv"

    private fun account() = newEmail().also { RestClient.authApiServices.createCustomer(it, pw).blockingAwait() }

    private fun standIn(path: String, vararg fields: Pair<String, String>): Int {
        val body = Gson().toJson(mapOf(*fields)).toRequestBody("application/json".toMediaType())
        val url = ApiStandIn.start().toHttpUrl().resolve("/stand-in/$path")!!
        return OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { it.code }
    }

    private fun gate(first: FirstStep) = AuthGateFragment.newInstance(first).also { activity.navigateToFragment(it, null); settle() }

    private inline fun <reified T> AuthGateFragment.step(): T = childFragmentManager.fragments.filterIsInstance<T>().last()

    private val gateOpen get() = activity.supportFragmentManager.fragments.any { it is AuthGateFragment }

    private fun dialog(): AlertDialog {
        settle(200) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) = getButton(button).performClick().also { settle() }

    private fun assertSignedIn() {
        settle(400) { !gateOpen }
        assertTrue(!gateOpen && VHXApplication.preferences.isLoggedIn)
    }

    /** Types into the sign-up fields (a click on a field re-checks them) and presses continue; true when it is enabled. */
    private fun TvSignUpStepFragment.submit(email: String, password: String): Boolean {
        val view = requireView()
        view.findViewById<TvIasActionView>(R.id.new_account_password_field).inputEditText.setText(password)
        view.findViewById<TvIasActionView>(R.id.new_account_email_field).apply { inputEditText.setText(email) }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return view.findViewById<TextView>(R.id.new_account_continue_button).apply { performClick() }.isEnabled
    }

    @Test
    fun tvSignInShowsActivationAndQrCodesThenSignsInWithTheCode() {
        System.setProperty("vhx.standin.device_code", """{"interval":1,"expires_in":600}""")
        try {
            val step = gate(FirstStep.SIGN_IN).step<TvSignInStepFragment>()
            settle(400) { step.binding.qrCode.drawable != null }
            val code = step.descriptionTextView!!.text.lines().last()
            assertEquals(200, standIn("activate", "user_code" to code, "email" to account()))
            assertSignedIn()
        } finally {
            System.clearProperty("vhx.standin.device_code")
        }
    }

    @Test
    fun tvSignInChecksInputThenSignsInWithPassword() {
        val email = account()
        val b = gate(FirstStep.SIGN_IN).step<TvSignInStepFragment>().binding
        b.emailActionView.performClick()
        (shadowOf(dialog()).view as EditText).setText("not-an-email")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        b.passwordActionView.inputEditText.setText(pw)
        assertFalse(b.loginButton.isEnabled)
        b.loginButton.performClick()
        assertEquals(VHXApplication.getString(R.string.access_invalid_login_input_text), shadowOf(dialog()).message)
        dialog().dismiss()
        b.emailActionView.inputEditText.setText(email)
        b.passwordActionView.inputEditText.setText("wrong-password")
        b.loginButton.performClick()
        settle(200) { shadowOf(dialog()).message.contains("incorrect") }
        dialog().dismiss()
        b.passwordActionView.inputEditText.setText(pw)
        b.loginButton.performClick()
        assertSignedIn()
    }

    @Test
    fun tvForgotPasswordSignsInThroughTheEmailedLink() {
        val email = account()
        val gate = gate(FirstStep.SIGN_IN)
        gate.step<TvSignInStepFragment>().binding.run {
            emailActionView.inputEditText.setText(email)
            forgotPasswordButton.performClick()
        }
        settle()
        assertTrue(gate.step<MagicLinkStepFragment>().descriptionTextView!!.text.contains(email))
        settle(200) { standIn("activate-link", "email" to email) == 200 }
        assertSignedIn()
    }

    @Test
    fun tvSignUpShowsTheTermsAndCreatesTheAccountFromValidFields() {
        val step = gate(FirstStep.SIGN_UP).step<TvSignUpStepFragment>()
        assertTrue(step.requireView().findViewById<TextView>(R.id.subscription_step_disclaimer).text.contains("Terms of Service"))
        assertFalse(step.submit("not-an-email", pw))
        assertFalse(step.submit(newEmail(), "123"))
        assertTrue(step.submit(newEmail(), pw))
        assertSignedIn()
    }

    @Test
    fun tvSignUpOffersAnotherEmailOrSignInForARegisteredOneAndGoesBack() {
        val existing = account()
        val gate = gate(FirstStep.SIGN_UP)
        val signUp = gate.step<TvSignUpStepFragment>()
        signUp.submit(existing, pw)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("", signUp.requireView().findViewById<TvIasActionView>(R.id.new_account_email_field).text)
        signUp.submit(existing, pw)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(existing, gate.step<TvSignInStepFragment>().binding.emailActionView.text)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(signUp.isHidden)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(gateOpen)
    }
}
