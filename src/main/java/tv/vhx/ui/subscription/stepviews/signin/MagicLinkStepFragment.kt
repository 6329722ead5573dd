/*
 * Requests a sign-in link for the saved e-mail as soon as the content is built, then waits for the
 * link to be activated and reports OAUTH_TOKEN_RECEIVED to the gate. The view model is scoped to
 * the parent fragment, so it is shared with the gate's other steps.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.ViewGroup
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.AuthenticationResponse.Result.MagicLink
import tv.vhx.extension.addToContainer
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment

/** Forgot password: e-mails a sign-in link to the saved e-mail, and signs in once the link is opened. */
class MagicLinkStepFragment : StepFragment() {

    private val authViewModel by viewModels<AuthViewModel>(ownerProducer = { requireParentFragment() })

    override fun createContentView(container: ViewGroup?) {
        title = R.string.access_forgot_password_button
        setDescription(getString(R.string.access_magic_link_text, VHXApplication.preferences.subscriptionEmail))
        authViewModel.requestMagicLink()
            .flatMap { authViewModel.waitLinkActivation((it as MagicLink).statusUrl.orEmpty(), 0) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sendStepEvent(AuthGateFragment.OAUTH_TOKEN_RECEIVED) }, { setDescription(getString(R.string.general_no_connection_error)) })
            .addToContainer(compositeDisposable)
    }
}
