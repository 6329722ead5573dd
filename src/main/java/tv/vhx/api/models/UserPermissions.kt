package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * What the signed-in user may watch: a subscriber sees subscription content, and each unlocked
 * product (the subscription product included) opens the items listing it. subscriptionSource is
 * the platform of the user's subscription, null when they never subscribed.
 */
data class UserPermissions(
    @SerializedName("is_subscriber") val isSubscriber: Boolean,
    @SerializedName("unlocked_product_ids") val unlockedProductIds: List<Long>,
    @SerializedName("subscription_source") val subscriptionSource: String?,
)
