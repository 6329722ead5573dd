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

    private val emailField: EditText? get() = findViewById(R.id.step_email_field)
    private val passwordField: EditText? get() = findViewById(R.id.step_password_field)
    private val loginButton: Button? get() = findViewById(R.id.step_submit_button)

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.phone_credentials_step_layout, container)
        title = R.string.access_sign_in_title
        emailField?.setText(VHXApplication.preferences.subscriptionEmail)
        loginButton?.setText(R.string.access_sign_in_button)
        loginButton?.setOnClickListener { logIn() }
        emailField?.doAfterTextChanged { updateLoginButton() }
        passwordField?.doAfterTextChanged { updateLoginButton() }
        updateLoginButton()
    }

    private fun updateLoginButton() {
        val email = emailField?.text?.toString()
        loginButton?.setFullyEnabled(email.isEmail() && Password.isValidPassword(passwordField?.text?.toString().orEmpty()))
    }

    private fun logIn() {
        val email = emailField?.text?.toString().orEmpty()
        val password = passwordField?.text?.toString().orEmpty()
        showLoading()
        authViewModel.authenticate(email, password)
            .subscribe({
                hideLoading()
                VHXApplication.preferences.subscriptionEmail = email
                sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
            }, {
                hideLoading()
                showAuthenticationError(
                    { VHXApplication.preferences.subscriptionEmail = email },
                    { passwordField?.requestFocus() }
                )
            })
            .addToContainer(compositeDisposable)
    }
}
