package tv.vhx.ui.subscription

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import okhttp3.HttpUrl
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
    private lateinit var api: HttpUrl
    private lateinit var activity: TvHomeActivity

    @Before
    fun start() {
        api = ApiStandIn.start().toHttpUrl()
        shadowOf(VHXApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun newEmail() = "a${System.nanoTime()}@x.tv"

    private fun account() = newEmail().also { RestClient.authApiServices.createCustomer(it, pw).blockingAwait() }

    private fun standIn(path: String, vararg fields: Pair<String, String>): Int {
        val body = Gson().toJson(mapOf(*fields)).toRequestBody("application/json".toMediaType())
        return OkHttpClient().newCall(Request.Builder().url(api.resolve("/stand-in/$path")!!).post(body).build()).execute().use { it.code }
    }

    private fun gate(first: FirstStep) = AuthGateFragment.newInstance(first).also { activity.navigateToFragment(it, null); settle() }

    private inline fun <reified T> AuthGateFragment.step(): T = childFragmentManager.fragments.filterIsInstance<T>().last()

    private val gateOpen get() = activity.supportFragmentManager.fragments.any { it is AuthGateFragment }

    private fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    private fun assertSignedIn() {
        settle(400) { !gateOpen }
        assertFalse(gateOpen)
        assertTrue(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun tvSignInShowsActivationCodeAndQrCodeThenSignsInWithTheCode() {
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
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        b.passwordActionView.inputEditText.setText(pw)
        assertFalse(b.loginButton.isEnabled)
        b.loginButton.performClick()
        assertEquals(VHXApplication.getString(R.string.access_invalid_login_input_text), shadowOf(dialog()).message)
        dialog().dismiss()
        b.emailActionView.inputEditText.setText(email)
        b.passwordActionView.inputEditText.setText("wrong-password")
        b.loginButton.performClick()
        settle(200) { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.contains("incorrect") }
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
    fun tvSignUpCreatesTheAccountAndSignsIn() {
        val step = gate(FirstStep.SIGN_UP).step<TvSignUpStepFragment>()
        val v = step.requireView()
        assertTrue(v.findViewById<TextView>(R.id.subscription_step_disclaimer).text.contains("Terms of Service"))
        val email = v.findViewById<TvIasActionView>(R.id.new_account_email_field)
        val continueButton = v.findViewById<View>(R.id.new_account_continue_button)
        email.inputEditText.setText(newEmail())
        v.findViewById<TvIasActionView>(R.id.new_account_password_field).inputEditText.setText(pw)
        email.performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        assertSignedIn()
    }

    @Test
    fun tvSignUpValidatesFieldsAndOffersSignInForARegisteredEmail() {
        val existing = account()
        val gate = gate(FirstStep.SIGN_UP)
        val v = gate.step<TvSignUpStepFragment>().requireView()
        val email = v.findViewById<TvIasActionView>(R.id.new_account_email_field)
        val password = v.findViewById<TvIasActionView>(R.id.new_account_password_field)
        val continueButton = v.findViewById<View>(R.id.new_account_continue_button)
        fun submit(mail: String, pass: String): Boolean {
            email.inputEditText.setText(mail)
            password.inputEditText.setText(pass)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            email.performClick()
            continueButton.performClick()
            return continueButton.isEnabled
        }
        assertFalse(submit("not-an-email", pw))
        assertFalse(submit(existing, "123"))
        assertTrue(submit(existing, pw))
        settle(200) { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("", email.text)
        submit(existing, pw)
        settle(200) { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(existing, gate.step<TvSignInStepFragment>().binding.emailActionView.text)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(gate.step<TvSignUpStepFragment>().isHidden)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(gateOpen)
    }
}
