/*
 * Collects an e-mail and a password and signs in through the view model shared with the parent
 * gate. The login button is enabled only while the e-mail passes isEmail and the password passes
 * Password.isValidPassword. Success stores the e-mail and reports OAUTH_TOKEN_RECEIVED; failure
 * shows an authentication error dialog.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showAuthenticationError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.isEmail
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The phone's sign-in step: e-mail, password and a login button enabled for valid input. */
class PhoneSignInStepFragment : StepFragment() {

    override val screen = Screen.LOGIN

    private val authViewModel by viewModels<AuthViewModel>(ownerProducer = { requireParentFragment() })

    /**
     * Both are read from the views on each access, so they give empty strings when a field or the
     * view is missing.
     */
    private val email get() = findViewById<EditText>(R.id.step_email_field)?.text?.toString().orEmpty()
    private val password get() = findViewById<EditText>(R.id.step_password_field)?.text?.toString().orEmpty()

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.phone_credentials_step_layout, container)
        title = R.string.access_sign_in_button
        // If the layout has no submit button, nothing after this is wired, including the prefilled
        // e-mail.
        val loginButton = findViewById<Button>(R.id.step_submit_button) ?: return
        loginButton.setText(R.string.access_sign_in_button)
        loginButton.setOnClickListener { logIn() }
        val update = { loginButton.setFullyEnabled(email.isEmail() && Password.isValidPassword(password)) }
        findViewById<EditText>(R.id.step_email_field)?.apply {
            setText(VHXApplication.preferences.subscriptionEmail)
            doAfterTextChanged { update() }
        }
        findViewById<EditText>(R.id.step_password_field)?.doAfterTextChanged { update() }
        // Needed because the e-mail is filled in before the watcher is attached, so no change
        // event has set the button state yet.
        update()
    }

    private fun logIn() {
        // Snapshot, so the e-mail saved on success or by the dialog is the one that was submitted,
        // not what the field holds later.
        val email = email
        showLoading()
        authViewModel.authenticate(email, password)
            .doFinally { hideLoading() }
            .subscribe({
                VHXApplication.preferences.subscriptionEmail = email
                sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
            }, {
                // The dialog's two callbacks either save the e-mail that was tried or move focus
                // back to the password field.
                showAuthenticationError(
                    { VHXApplication.preferences.subscriptionEmail = email },
                    { findViewById<View>(R.id.step_password_field)?.requestFocus() }
                )
            })
            .addToContainer(compositeDisposable)
    }
}
