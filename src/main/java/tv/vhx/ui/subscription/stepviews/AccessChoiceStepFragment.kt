/*
 * Builds the first gate screen from its one boolean argument. It picks the title, shows the app
 * name as the description and adds one button per choice. Each button reports a step event to the
 * hosting gate, which decides what happens next.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.ViewGroup
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.extension.signUpLabel
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.util.Branded

/** The first step of the roadblock and welcome gates: sign in, sign up (unless disabled) and maybe browse. */
class AccessChoiceStepFragment : StepFragment() {

    companion object {
        private const val OFFER_BROWSING = "AccessChoiceStepFragment.offerBrowsing"

        /**
         * Keeps the flag in the arguments bundle so it survives fragment recreation;
         * createContentView reads it back from there.
         */
        fun newInstance(offerBrowsing: Boolean): AccessChoiceStepFragment =
            AccessChoiceStepFragment().apply { arguments = bundleOf(OFFER_BROWSING to offerBrowsing) }
    }

    override fun createContentView(container: ViewGroup?) {
        val offerBrowsing = requireArguments().getBoolean(OFFER_BROWSING)
        title = if (offerBrowsing) R.string.access_welcome_title else R.string.access_roadblock_title
        setDescription(Branded.appName)
        // Local helper that appends one button per call in call order, so sign in comes first,
        // then sign up, then browse.
        val option = { label: Int, event: String -> addActionButton(container, getString(label)) { sendStepEvent(event) } }
        option(R.string.access_sign_in_button, AuthGateFragment.SIGN_IN_REQUESTED)
        if (!Branded.disableSignUp) option(Branded.signUpLabel, AuthGateFragment.SIGN_UP_REQUESTED)
        if (offerBrowsing) option(R.string.access_browse_button, WelcomeGateFragment.BROWSE_REQUESTED)
    }
}
