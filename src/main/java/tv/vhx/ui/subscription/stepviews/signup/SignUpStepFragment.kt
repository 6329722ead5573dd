/*
 * Shared account-creation flow: subclasses supply the field values, the validity flags and the
 * continue button. This class enables the button, creates the account, then signs in with the same
 * credentials. Success reports OAUTH_TOKEN_RECEIVED to the gate, an HTTP 422 offers sign-in
 * instead, and other failures show a network error. Both dialogs are open, so subclasses can
 * replace them.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import androidx.fragment.app.viewModels
import io.reactivex.Single
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.dialog.showEmailAlreadyRegisteredMessage
import tv.vhx.dialog.showNewAccountNetworkError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment

/** Base of the account-creation steps: creates the account from the subclass's fields, then signs in. */
abstract class SignUpStepFragment : StepFragment() {

    /** Shared with the gate's other steps (scoped to the gate). */
    private val authViewModel by viewModels<AuthViewModel>(ownerProducer = { requireParentFragment() })

    abstract var continueButton: View?
    abstract val email: String
    abstract val password: String
    abstract val isValidEmail: Boolean
    abstract val isValidPassword: Boolean
    abstract val isValidName: Boolean

    /**
     * Sets the base class's delay that showLoading waits before showing the indicator.
     */
    fun setLoadingDelay(delayMillis: Long) {
        loadingIndicatorDelay = delayMillis
    }

    /** Runs [block], which changes the fields, then enables continue only for valid input. */
    fun updateActionButtons(block: () -> Unit) {
        block()
        continueButton?.setFullyEnabled(isValidEmail && isValidPassword && isValidName)
    }

    fun onButtonPressed(view: View) {
        // Repeats the button's enable rule, so a click that arrives while the input is invalid
        // does nothing.
        if (!isValidEmail || !isValidPassword || !isValidName) return
        val email = email
        val password = password
        // False when the layout has no opt-in view.
        val optIn = findViewById<TvIasActionView>(R.id.new_account_marketing_opt_in)?.isChecked ?: false
        // Saved before the request, so the e-mail is kept even if creation fails.
        VHXApplication.preferences.subscriptionEmail = email
        showLoading()
        authViewModel.createAccount(UserAuthentication(email, password), NewUserSettings(marketingOptIn = optIn))
            .andThen(Single.defer { authViewModel.authenticate(email, password) })
            .subscribe({
                hideLoading()
                sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED)
            }, { error ->
                hideLoading()
                // The API answers 422 when the e-mail already has an account.
                if ((error as? HttpException)?.code() == 422) showEmailAlreadyRegisteredMessage() else showNetworkError()
            })
            .addToContainer(compositeDisposable)
    }

    open fun showEmailAlreadyRegisteredMessage() {
        // One choice in the already-registered dialog sends the user to sign in, and the other
        // clears the saved e-mail.
        showEmailAlreadyRegisteredMessage(
            { sendStepEvent(AuthGateFragment.SIGN_IN_REQUESTED) },
            { VHXApplication.preferences.subscriptionEmail = null }
        )
    }

    open fun showNetworkError() {
        showNewAccountNetworkError()
    }
}
