package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.product.purchased.PurchasedProduct

/** The single purchases (TVOD) of the signed-in user. */
object PurchasesController {

    /**
     * Volatile because it is written in the Rx success callback and read by purchasedTvodsCount
     * from any thread.
     */
    @Volatile
    private var tvods: List<PurchasedProduct> = emptyList()

    /** How many the last [tvodItems] found. */
    fun purchasedTvodsCount(): Int = tvods.size

    /** None when signed out. */
    fun tvodItems(): Single<List<PurchasedProduct>> =
        (if (VHXApplication.preferences.isLoggedIn) RestClient.apiServices.purchases() else Single.just(emptyList()))
            .map { list -> list.filter { !it.product.isSubscription } }
            .doOnSuccess { tvods = it }
}
