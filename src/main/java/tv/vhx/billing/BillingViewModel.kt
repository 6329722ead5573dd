/*
 * Stand-in for the store's billing library (Play Billing), not served here: "unpaid" unless a test
 * sets a purchase (setStorePurchase); it answers while connected (host's onResume to onDestroy).
 */
package tv.vhx.billing

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import io.reactivex.Maybe
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct

object BillingViewModel {

    /**
     * Volatile because it is set by tests and read by Rx callables that may run off the main
     * thread.
     */
    @Volatile
    private var storePurchase: ReceiptData? = null

    /**
     * Written by lifecycle calls and read by callables on other threads.
     */
    @Volatile
    private var connected = false

    @VisibleForTesting
    fun setStorePurchase(receipt: ReceiptData?) {
        storePurchase = receipt
    }

    /** Connects and picks up a purchase the store finished while the app was away. */
    fun onResume(activity: Activity) {
        connected = true
        refreshUnsentReceiptData()
    }

    fun onDestroy() {
        connected = false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = refreshUnsentReceiptData()

    /** The store's purchase replaces the stored unsent receipt of the same token (or fills an empty one). */
    fun refreshUnsentReceiptData() {
        // Nothing happens while disconnected or without a purchase.
        val purchase = storeAnswer() ?: return
        val stored = VHXApplication.preferences.unsentReceiptData
        // A stored receipt with another token is kept, so a different unsent purchase is never
        // overwritten.
        if (stored == null || stored.purchaseToken == purchase.purchaseToken) VHXApplication.preferences.unsentReceiptData = purchase
    }

    /** A purchase to restore, stored as the unsent receipt. */
    fun restorePurchase(): Maybe<ReceiptData> = Maybe.fromCallable { storeAnswer()?.also { VHXApplication.preferences.unsentReceiptData = it } }

    /** Emits true once [product] is paid (its purchase is stored as the unsent receipt). */
    fun purchase(activity: Activity, product: OTTProduct): Single<Boolean> = Single.fromCallable {
        // Only a purchase whose SKU is this product's id as text counts.
        val paid = storeAnswer()?.takeIf { it.sku == product.id.toString() }
        // Stored even while pending; only the emitted result waits for charging to finish.
        paid?.let { VHXApplication.preferences.unsentReceiptData = it }
        // No matching purchase and a pending one both give false.
        paid?.isPending == false
    }

    /**
     * Null while disconnected, whatever purchase is set.
     */
    private fun storeAnswer() = storePurchase.takeIf { connected }
}
