package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The subscription, or a single purchase (TVOD) unlocking some items. */
class OTTProduct(val id: Long, val name: String?, val price: String?, @SerializedName("is_subscription") val isSubscription: Boolean) : Serializable
