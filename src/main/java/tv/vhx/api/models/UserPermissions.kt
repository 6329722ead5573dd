package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** subscriptionSource: the platform of the user's subscription, null when they never subscribed. */
data class UserPermissions(
    @SerializedName("is_subscriber") val isSubscriber: Boolean,
    @SerializedName("unlocked_product_ids") val unlockedProductIds: List<Long>,
    @SerializedName("subscription_source") val subscriptionSource: String?,
)
