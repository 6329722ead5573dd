/*
 * Stand-in for the store's billing library (Play Billing), which no registry here serves. It
 * answers "unpaid": the store holds no purchase unless a test puts one there through
 * setStorePurchase. Like the real library it answers only while connected (from the host
 * activity's onResume until its onDestroy).
 */
package tv.vhx.billing

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import io.reactivex.Maybe
import io.reactivex.Single
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.VHXApplication

object BillingViewModel {

    /** The purchase the store reports for this device's store account; null = unpaid. */
    @Volatile
    private var storePurchase: ReceiptData? = null

    @Volatile
    private var connected = false

    /** Tests only: makes the store report [receipt] as this device's purchase (null = unpaid). */
    @VisibleForTesting
    fun setStorePurchase(receipt: ReceiptData?) {
        storePurchase = receipt
    }

    /** Connects to the store and picks up a purchase it finished while the app was away. */
    fun onResume(activity: Activity) {
        connected = true
        refreshUnsentReceiptData()
    }

    fun onDestroy() {
        connected = false
    }

    /** Back from a store screen: the purchase may have changed. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        refreshUnsentReceiptData()
    }

    /**
     * Re-reads the stored unsent receipt against the store: the store's purchase replaces it (its
     * pending state may have changed); without one the stored receipt stays as it is.
     */
    fun refreshUnsentReceiptData() {
        val purchase = storeAnswer() ?: return
        val stored = VHXApplication.preferences.unsentReceiptData
        if (stored == null || stored.purchaseToken == purchase.purchaseToken) {
            VHXApplication.preferences.unsentReceiptData = purchase
        }
    }

    /** Asks the store for a purchase to restore; a found one is stored as the unsent receipt. */
    fun restorePurchase(): Maybe<ReceiptData> = Maybe.fromCallable<ReceiptData> {
        storeAnswer()?.also { VHXApplication.preferences.unsentReceiptData = it }
    }

    /**
     * Buys [product] in the store; emits true once paid. The stand-in store pays only for the
     * purchase a test set for this product's id (stored as the unsent receipt); otherwise unpaid.
     */
    fun purchase(activity: Activity, product: OTTProduct): Single<Boolean> = Single.fromCallable {
        val paid = storeAnswer()?.takeIf { it.sku == product.id.toString() }
        paid?.let { VHXApplication.preferences.unsentReceiptData = it }
        paid?.isPending == false
    }

    private fun storeAnswer(): ReceiptData? = storePurchase.takeIf { connected }
}
