package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A product on sale: the subscription, or a single purchase (TVOD) unlocking some items. */
class OTTProduct(
    val id: Long,
    val name: String?,
    val price: String?,
    @SerializedName("is_subscription") val isSubscription: Boolean,
) : Serializable
