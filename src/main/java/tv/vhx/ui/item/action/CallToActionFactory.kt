package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class CallToActionFactory {

    /** For a series: the season whose first video the watch buttons play. */
    data class Config(val seasonId: Long)

    /**
     * Signed out: Authenticate. Locked: Subscribe (HowToUpgrade for a subscriber) if a subscription
     * unlocks it, else Purchase, else HowToWatch. Unlocked: the buttons of the (season's) first video.
     */
    suspend fun getCallToActions(target: Item, config: Config?): List<CallToAction> {
        if (!VHXApplication.preferences.isLoggedIn) return listOf(CallToAction.Authenticate)
        val permissions = AccessApiClient.updateUserPermissions().await()
        val productIds = target.productIds.orEmpty()
        if (productIds.isNotEmpty() && productIds.none { it in permissions.unlockedProductIds }) {
            val products = VHXApplication.apiClient.products().await().filter { it.id in productIds }
            val purchasable = products.firstOrNull { !it.isSubscription }
            return listOf(
                when {
                    products.any { it.isSubscription } ->
                        if (permissions.isSubscriber) CallToAction.HowToUpgrade else CallToAction.Subscribe
                    purchasable != null -> CallToAction.Purchase(purchasable)
                    else -> CallToAction.HowToWatch
                }
            )
        }
        val context = when (target) {
            is OttVideo -> ItemContext(target)
            is Collection -> (VHXApplication.apiClient.collectionItems(config?.seasonId ?: target.id, 1, 1).await()
                .items.firstOrNull() as? OttVideo)?.let { ItemContext(it, ContextParent(target.id, target.title)) }
            else -> null
        } ?: return if (productIds.isNotEmpty() && target is Collection) listOf(CallToAction.PreOrdered) else emptyList()
        val video = context.item
        return when {
            video.isLive && video.liveStartsAt > System.currentTimeMillis() -> listOf(CallToAction.SetReminder(context))
            video.isLive -> listOf(CallToAction.WatchLive(context))
            video.progress > 0 -> listOf(CallToAction.ResumeWatching(context), CallToAction.StartOver(context))
            else -> listOf(CallToAction.StartWatching(context))
        }
    }
}
