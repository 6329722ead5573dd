package tv.vhx.ui.subscription.stepviews

import android.view.ViewGroup
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.dialog.showPurchaseNotCompletedError
import tv.vhx.extension.addToContainer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.GateFragment

/**
 * Lists what the site sells (the subscription plans, or one given product) with a buy button each;
 * a paid purchase tells the gate all is set, an unpaid one says the purchase did not complete.
 */
class ProductsStepFragment : StepFragment() {

    companion object {
        private const val PRODUCT_ID = "ProductsStepFragment.productId"
        private const val SUBSCRIPTION_PLANS = -1L

        /** Lists the subscription plans, or only the product [productId] when given. */
        fun newInstance(productId: Long = SUBSCRIPTION_PLANS): ProductsStepFragment =
            ProductsStepFragment().apply { arguments = bundleOf(PRODUCT_ID to productId) }
    }

    override fun createContentView(container: ViewGroup?) {
        val productId = requireArguments().getLong(PRODUCT_ID)
        title = if (productId == SUBSCRIPTION_PLANS) R.string.access_plans_title else R.string.access_purchase_title
        showLoading()
        BrandInteractor.getSiteApiClient().products()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ products ->
                hideLoading()
                val offered = products.filter { if (productId == SUBSCRIPTION_PLANS) it.isSubscription else it.id == productId }
                if (offered.isEmpty()) setDescription(getString(R.string.access_no_products_text))
                offered.forEach { product ->
                    addActionButton(container, listOfNotNull(product.name, product.price).joinToString(" · ")) { buy(product) }
                }
            }, {
                hideLoading()
                setDescription(getString(R.string.general_no_connection_error))
            })
            .addToContainer(compositeDisposable)
    }

    private fun buy(product: OTTProduct) {
        showLoading()
        BillingViewModel.purchase(requireActivity(), product)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ paid ->
                hideLoading()
                if (paid) sendStepEvent(GateFragment.ALL_SET) else showPurchaseNotCompletedError()
            }, {
                hideLoading()
                showPurchaseNotCompletedError()
            })
            .addToContainer(compositeDisposable)
    }
}
