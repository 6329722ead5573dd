package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.AccessDenied
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment

/** The gate that can lift an access denial: sign in, subscribe, or buy a product. */
sealed class GateAction {
    object SignIn : GateAction()
    object Subscribe : GateAction()
    class Purchase(val product: OTTProduct) : GateAction()

    /**
     * The gate screen for this action, tagged with the gate's class name. [error] is the denial
     * being answered; the gates read the user's state themselves, so it only documents the cause.
     */
    @Suppress("UNUSED_PARAMETER")
    fun toNavigationTarget(error: Throwable): NavigationTarget = when (this) {
        SignIn -> NavigationTarget.ToFragment(AuthGateFragment::class.java.name) {
            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
        }
        Subscribe -> NavigationTarget.ToFragment(SubscriptionGateFragment::class.java.name) {
            SubscriptionGateFragment()
        }
        is Purchase -> NavigationTarget.ToFragment(TvodGateFragment::class.java.name) {
            TvodGateFragment.newInstance(product.id)
        }
    }

    /**
     * Chooses the gate: a signed-out user signs in first; otherwise the subscription when one of
     * the locking products is the subscription, else the purchase of the first locking product.
     */
    class Factory(private val siteApiClient: VimeoOTTApiClient) {
        fun from(accessDenied: AccessDenied): Single<GateAction> {
            if (!VHXApplication.preferences.isLoggedIn) return Single.just(SignIn)
            return siteApiClient.products().map { products ->
                val locking = products.filter { it.id in accessDenied.productIds }
                when {
                    locking.any { it.isSubscription } -> Subscribe
                    locking.isNotEmpty() -> Purchase(locking.first())
                    else -> throw IllegalStateException("No product unlocks item ${accessDenied.itemId}")
                }
            }
        }
    }
}
