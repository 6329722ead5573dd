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

    /** The gate screen, tagged with its class name; the gates read the user's state themselves, so [error] is unused. */
    @Suppress("UNUSED_PARAMETER")
    fun toNavigationTarget(error: Throwable): NavigationTarget = when (this) {
        SignIn -> NavigationTarget.ToFragment(AuthGateFragment::class.java.name) { AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN) }
        Subscribe -> NavigationTarget.ToFragment(SubscriptionGateFragment::class.java.name) { SubscriptionGateFragment() }
        is Purchase -> NavigationTarget.ToFragment(TvodGateFragment::class.java.name) { TvodGateFragment.newInstance(product.id) }
    }

    /** Signed out: sign in; else subscribe when a locking product is the subscription, else buy the first locking product. */
    class Factory(private val siteApiClient: VimeoOTTApiClient) {
        fun from(accessDenied: AccessDenied): Single<GateAction> {
            // A signed-out user always gets SignIn, with no network call.
            if (!VHXApplication.preferences.isLoggedIn) return Single.just(SignIn)
            // Only products named in the denial count.
            return siteApiClient.products().map { products ->
                val locking = products.filter { it.id in accessDenied.productIds }
                when {
                    // When both lock the item, the subscription wins over single purchases.
                    locking.any { it.isSubscription } -> Subscribe
                    // first() follows the order products() returns.
                    locking.isNotEmpty() -> Purchase(locking.first())
                    else -> throw IllegalStateException("No product unlocks item ${accessDenied.itemId}")
                }
            }
        }
    }
}
