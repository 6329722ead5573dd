package tv.vhx.api.models.product.purchased

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.product.OTTProduct
import java.io.Serializable

/** A product the user bought; purchasedAt is in epoch milliseconds. */
class PurchasedProduct(
    val product: OTTProduct,
    @SerializedName("purchased_at") val purchasedAt: Long,
) : Serializable
