package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/** A store purchase not yet tied to an account; pending while the store has not finished charging. */
data class ReceiptData(
    val sku: String,
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("order_id") val orderId: String?,
    @SerializedName("is_pending") val isPending: Boolean,
)
