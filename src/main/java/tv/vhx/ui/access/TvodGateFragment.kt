package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.ui.subscription.stepviews.ProductsStepFragment

/** Offers one product (a rental or purchase) for sale; a paid purchase closes the gate. */
class TvodGateFragment : GateFragment() {

    companion object {
        private const val PRODUCT_ID = "TvodGateFragment.productId"

        fun newInstance(productId: Long): TvodGateFragment =
            TvodGateFragment().apply { arguments = bundleOf(PRODUCT_ID to productId) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(false, true)
        openFirstStep { ProductsStepFragment.newInstance(requireArguments().getLong(PRODUCT_ID)) }
    }
}
