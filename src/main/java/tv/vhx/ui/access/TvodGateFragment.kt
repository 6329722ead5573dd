package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.ui.subscription.stepviews.ProductsStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** Offers one product (a rental or purchase) for sale; a paid purchase closes the gate. */
class TvodGateFragment : GateFragment() {

    companion object {
        private const val PRODUCT_ID = "TvodGateFragment.productId"

        fun newInstance(productId: Long): TvodGateFragment =
            TvodGateFragment().apply { arguments = bundleOf(PRODUCT_ID to productId) }
    }

    override fun createFirstStep(): StepFragment = ProductsStepFragment.newInstance(requireArguments().getLong(PRODUCT_ID))
}
