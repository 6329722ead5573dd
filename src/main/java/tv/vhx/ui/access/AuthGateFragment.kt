package tv.vhx.ui.access

import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import io.reactivex.disposables.Disposable
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.signin.MagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.PhoneSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.PhoneSignUpStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import tv.vhx.util.Device

/**
 * The sign-in / sign-up gate. Its steps share one [AuthViewModel] (scoped to this gate); when one of
 * them gets the OAuth token the gate closes and tells the host activity.
 */
open class AuthGateFragment : GateFragment() {

    enum class FirstStep { SIGN_UP, SIGN_IN, RESUME_ASSOCIATION }

    companion object {
        const val OAUTH_TOKEN_RECEIVED = "AuthGateFragment.oauthTokenReceived"
        const val SIGN_IN_REQUESTED = "GateFragment.signInEmailPasswordRequested"
        const val SIGN_UP_REQUESTED = "GateFragment.signUpRequested"
        const val RESET_PASSWORD = "GateFragment.resetPassword"
        private const val FIRST_STEP = "AuthGateFragment.firstStep"

        fun newInstance(firstStep: FirstStep): AuthGateFragment =
            AuthGateFragment().apply { arguments = bundleOf(FIRST_STEP to firstStep.name) }
    }

    private val authViewModel by viewModels<AuthViewModel>()

    private var finding: Disposable? = null

    /**
     * Sign up, or sign in; to resume an association with an unsent receipt, the receipt's customer is looked up
     * first and signed in (the sign-in step when none is found).
     */
    override fun createFirstStep(): StepFragment? {
        val receipt = VHXApplication.preferences.unsentReceiptData
        if (arguments?.getString(FIRST_STEP) == FirstStep.RESUME_ASSOCIATION.name && receipt != null) {
            finding = authViewModel.findCustomer(receipt).subscribe({
                if (authViewModel.signCustomerIn(it) != null) onStepEvent(OAUTH_TOKEN_RECEIVED) else openFirstStep(::createSignInStep)
            }, { openFirstStep(::createSignInStep) })
            return null
        }
        return if (arguments?.getString(FIRST_STEP) == FirstStep.SIGN_UP.name) createSignUpStep() else createSignInStep()
    }

    override fun onDestroyView() {
        finding?.dispose()
        super.onDestroyView()
    }

    override fun onStepEvent(event: String) {
        when (event) {
            OAUTH_TOKEN_RECEIVED -> {
                val host = activity
                closeGateStack()
                // The screens showing the login state (the TV settings grid too) follow the new user's permissions.
                AccessApiClient.updateUserPermissions().subscribe { _, _ -> }
                (host as? HomeActivity)?.onSignInCompleted()
            }
            SIGN_IN_REQUESTED -> openStep(createSignInStep())
            SIGN_UP_REQUESTED -> openStep(createSignUpStep())
            RESET_PASSWORD -> openStep(MagicLinkStepFragment())
            else -> super.onStepEvent(event)
        }
    }

    private fun createSignInStep(): StepFragment = if (Device.isTv) TvSignInStepFragment() else PhoneSignInStepFragment()

    private fun createSignUpStep(): StepFragment = if (Device.isTv) TvSignUpStepFragment() else PhoneSignUpStepFragment()
}
