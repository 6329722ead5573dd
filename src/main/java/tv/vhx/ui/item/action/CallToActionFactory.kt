package tv.vhx.ui.item.action

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** Works out the call-to-action buttons of an item for the current user. */
class CallToActionFactory {

    /** For a series: the season whose first video the watch buttons play. */
    data class Config(val seasonId: Long)

    /**
     * Signed out: Authenticate. Locked (none of the item's products unlocked): Subscribe (or
     * HowToUpgrade for a subscriber) when the subscription is among them, else Purchase of the
     * first one sold, else HowToWatch. Unlocked: the buttons of the video to play (the item, or
     * the first video of the collection / selected season); a purchased collection with no video
     * yet is PreOrdered.
     */
    suspend fun getCallToActions(target: Item, config: Config?): List<CallToAction> =
        withContext(Dispatchers.IO) {
            if (!VHXApplication.preferences.isLoggedIn) return@withContext listOf(CallToAction.Authenticate)

            val permissions = AccessApiClient.updateUserPermissions().await()
            val productIds = target.productIds.orEmpty()
            val isLocked = productIds.isNotEmpty() && productIds.none { it in permissions.unlockedProductIds }
            if (isLocked) {
                val products = VHXApplication.apiClient.products().await().filter { it.id in productIds }
                val purchasable = products.firstOrNull { !it.isSubscription }
                return@withContext listOf(
                    when {
                        products.any { it.isSubscription } ->
                            if (permissions.isSubscriber) CallToAction.HowToUpgrade else CallToAction.Subscribe
                        purchasable != null -> CallToAction.Purchase(purchasable)
                        else -> CallToAction.HowToWatch
                    }
                )
            }

            val videoContext = videoToPlay(target, config)
                ?: return@withContext if (productIds.isNotEmpty() && target is Collection) {
                    listOf(CallToAction.PreOrdered)
                } else {
                    emptyList()
                }
            forVideo(videoContext)
        }

    private suspend fun videoToPlay(target: Item, config: Config?): ItemContext<OttVideo>? = when (target) {
        is OttVideo -> ItemContext(target)
        is Collection -> {
            val listingId = config?.seasonId ?: target.id
            val first = VHXApplication.apiClient.collectionItems(listingId, page = 1, perPage = 1).await()
                .items.firstOrNull() as? OttVideo
            first?.let { ItemContext(it, ContextParent(target.id, target.title)) }
        }
        else -> null
    }

    private fun forVideo(videoContext: ItemContext<OttVideo>): List<CallToAction> {
        val video = videoContext.item
        return when {
            video.isLive && video.liveStartsAt > System.currentTimeMillis() ->
                listOf(CallToAction.SetReminder(videoContext))
            video.isLive -> listOf(CallToAction.WatchLive(videoContext))
            video.progress > 0 ->
                listOf(CallToAction.ResumeWatching(videoContext), CallToAction.StartOver(videoContext))
            else -> listOf(CallToAction.StartWatching(videoContext))
        }
    }
}
