package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.product.purchased.PurchasedProduct

/** The single purchases (TVOD) of the signed-in user. */
object PurchasesController {

    @Volatile
    private var tvods: List<PurchasedProduct> = emptyList()

    /** How many TVOD products the last [tvodItems] fetch found. */
    fun purchasedTvodsCount(): Int = tvods.size

    /** Fetches the user's purchased TVOD products (none when signed out). */
    fun tvodItems(): Single<List<PurchasedProduct>> {
        if (!VHXApplication.preferences.isLoggedIn) return Single.fromCallable { emptyList<PurchasedProduct>().also { tvods = it } }
        return RestClient.apiServices.purchases()
            .map { page -> page.purchases.filter { !it.product.isSubscription } }
            .doOnSuccess { tvods = it }
    }
}
