package tv.vhx.ui.access

import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.AccessChoiceStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The first screen of a signed-out user: sign in, sign up, or just browse. */
class WelcomeGateFragment : AuthGateFragment() {

    companion object {
        const val BROWSE_REQUESTED = "WelcomeGateFragment.browseRequested"
    }

    override fun createFirstStep(): StepFragment = AccessChoiceStepFragment.newInstance(offerBrowsing = true)

    override fun onStepEvent(event: String) {
        if (event == BROWSE_REQUESTED) closeGateStack() else super.onStepEvent(event)
    }

    /** However the welcome gate is left, the user lands in the browsable app, not on an empty home. */
    override fun closeGateStack() {
        VHXApplication.preferences.isBrowsingEnabled = true
        super.closeGateStack()
    }
}
