package tv.vhx.ui.access

import tv.vhx.ui.subscription.stepviews.ProductsStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** Offers the brand's subscription plans; a paid purchase closes the gate. */
class SubscriptionGateFragment : GateFragment() {

    override fun createFirstStep(): StepFragment = ProductsStepFragment.newInstance()
}
