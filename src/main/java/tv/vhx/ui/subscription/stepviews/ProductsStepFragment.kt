/*
 * Lists purchasable products fetched from the site API and starts a purchase for the one tapped.
 * The single Long argument picks the mode: the sentinel SUBSCRIPTION_PLANS shows every
 * subscription product, and any other value shows only the product with that id. Loading shows
 * while fetching and while buying. Both requests are held in compositeDisposable, so they are
 * dropped when the view is destroyed.
 */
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

/** What the site sells (the subscription plans, or one product), a buy button each; paid closes the gate. */
class ProductsStepFragment : StepFragment() {

    companion object {
        private const val PRODUCT_ID = "ProductsStepFragment.productId"
        /**
         * Default argument meaning "all subscription plans" rather than a product id.
         */
        private const val SUBSCRIPTION_PLANS = -1L

        fun newInstance(productId: Long = SUBSCRIPTION_PLANS): ProductsStepFragment =
            ProductsStepFragment().apply { arguments = bundleOf(PRODUCT_ID to productId) }
    }

    override fun createContentView(container: ViewGroup?) {
        val productId = requireArguments().getLong(PRODUCT_ID)
        val plans = productId == SUBSCRIPTION_PLANS
        title = if (plans) R.string.access_plans_title else R.string.access_purchase_title
        showLoading()
        BrandInteractor.getSiteApiClient().products()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoading() }
            .subscribe({ products ->
                val offered = products.filter { if (plans) it.isSubscription else it.id == productId }
                if (offered.isEmpty()) setDescription(getString(R.string.access_no_products_text))
                offered.forEach { product ->
                    addActionButton(container, listOfNotNull(product.name, product.price).joinToString(" · ")) { buy(product) }
                }
            }, { setDescription(getString(R.string.general_no_connection_error)) })
            .addToContainer(compositeDisposable)
    }

    private fun buy(product: OTTProduct) {
        showLoading()
        BillingViewModel.purchase(requireActivity(), product)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoading() }
            .subscribe({ paid -> if (paid) sendStepEvent(GateFragment.ALL_SET) else showPurchaseNotCompletedError() },
                { showPurchaseNotCompletedError() })
            .addToContainer(compositeDisposable)
    }
}
