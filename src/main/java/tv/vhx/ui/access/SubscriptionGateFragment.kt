package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.ui.subscription.stepviews.ProductsStepFragment

/** Offers the brand's subscription plans; a paid purchase closes the gate. */
class SubscriptionGateFragment : GateFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, true)
        openFirstStep { ProductsStepFragment.newInstance() }
    }
}
