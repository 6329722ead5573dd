package tv.vhx.ui.access

import tv.vhx.ui.subscription.stepviews.AccessChoiceStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** Stops a signed-out user: sign in or sign up (in this gate's own sign-in / sign-up steps). */
class RoadblockGateFragment : AuthGateFragment() {

    override fun createFirstStep(): StepFragment = AccessChoiceStepFragment.newInstance(offerBrowsing = false)
}
