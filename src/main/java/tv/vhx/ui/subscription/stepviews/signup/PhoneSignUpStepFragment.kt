/*
 * Phone layout for account creation. It supplies the e-mail and password that the base class
 * validates and submits, and has no name field, so the name check is always true. Every edit runs
 * updateActionButtons, which saves the current e-mail to preferences and then enables or disables
 * continue.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.isEmail

/** The phone's account-creation step: e-mail, password and continue. */
class PhoneSignUpStepFragment : SignUpStepFragment() {

    override val screen = Screen.ACCOUNT_CREATION

    override var continueButton: View? = null

    private val emailField: EditText? get() = findViewById(R.id.step_email_field)
    private val passwordField: EditText? get() = findViewById(R.id.step_password_field)

    override val email: String get() = emailField?.text?.toString().orEmpty()
    override val password: String get() = passwordField?.text?.toString().orEmpty()
    override val isValidEmail: Boolean get() = email.isEmail()
    override val isValidPassword: Boolean get() = Password.isValidPassword(password)
    override val isValidName: Boolean get() = true

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.phone_credentials_step_layout, container)
        title = R.string.subscription_create_account_title_text
        emailField?.setText(VHXApplication.preferences.subscriptionEmail)
        continueButton = findViewById<Button>(R.id.step_submit_button)?.apply {
            setText(R.string.access_continue_button)
            // The base onButtonPressed takes a View, so it works directly as the click listener,
            // and it checks the input again itself.
            setOnClickListener(::onButtonPressed)
        }
        val onInputChanged = { updateActionButtons { VHXApplication.preferences.subscriptionEmail = email } }
        emailField?.doAfterTextChanged { onInputChanged() }
        passwordField?.doAfterTextChanged { onInputChanged() }
        // Run once so the button state matches the prefilled e-mail; this also saves that e-mail
        // again.
        onInputChanged()
    }
}
