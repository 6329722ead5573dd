package tv.vhx.util

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import java.io.Serializable
import tv.vhx.home.HomeActivity
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent

/**
 * Reads deep links. A link names what to open by path: `…/collections/12`, `…/videos/5`,
 * `…/live_events/3` (for a custom scheme such as `vhx://collections/12` the host is the first
 * segment); a collection link may add `?video=5` and `&season=1` (season number, 1 = first).
 */
object DeepLinkHelper {

    /** What a deep link asks to open; season is an index in the series' season list. */
    data class DeepLinkParameters(
        val videoId: Long? = null,
        val collectionId: Long? = null,
        val liveEventId: Long? = null,
        val contextParent: ContextParent? = null,
        val season: Int? = null
    ) : Serializable

    /**
     * Handles [intent]: a search intent puts its query into [searchFragment]; a view intent with a
     * link, or a launch intent with the home screen's LAUNCH_* extras, goes to [onDeepLink].
     * Returns whether something was opened.
     */
    fun handleIntent(
        intent: Intent,
        searchFragment: SearchFragment?,
        onDeepLink: (DeepLinkParameters?) -> Boolean
    ): Boolean {
        if (intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            if (query == null || searchFragment == null) return false
            searchFragment.search(query)
            return true
        }
        val parameters = when {
            intent.action == Intent.ACTION_VIEW -> intent.data?.let(::parse)
            else -> fromExtras(intent)
        } ?: return false
        return onDeepLink(parameters)
    }

    /**
     * Stands in for the link-attribution SDK (not available here): reads a link of the same shape
     * from [activity]'s intent data and passes its ids to [onLink].
     */
    fun initBranch(
        activity: Activity,
        onLink: (videoId: Long?, collectionId: Long?, liveEventId: Long?, contextParent: ContextParent?) -> Unit
    ) {
        val parameters = activity.intent?.data?.let(::parse) ?: return
        onLink(parameters.videoId, parameters.collectionId, parameters.liveEventId, parameters.contextParent)
    }

    /** The parameters of [uri], or null when it names nothing to open. */
    private fun parse(uri: Uri): DeepLinkParameters? {
        val segments = if (uri.scheme == "http" || uri.scheme == "https") uri.pathSegments
        else listOfNotNull(uri.host) + uri.pathSegments
        fun idAfter(name: String) = segments.indexOf(name).takeIf { it >= 0 }
            ?.let { segments.getOrNull(it + 1)?.toLongOrNull() }

        val collectionId = idAfter("collections")
        val videoId = idAfter("videos") ?: uri.getQueryParameter("video")?.toLongOrNull()
        val liveEventId = idAfter("live_events")
        if (collectionId == null && videoId == null && liveEventId == null) return null
        return DeepLinkParameters(
            videoId = videoId,
            collectionId = collectionId,
            liveEventId = liveEventId,
            season = uri.getQueryParameter("season")?.toIntOrNull()?.let { it - 1 }?.takeIf { it >= 0 }
        )
    }

    private fun fromExtras(intent: Intent): DeepLinkParameters? {
        fun id(key: String) = intent.getLongExtra(key, 0L).takeIf { it > 0L }
        val collectionId = id(HomeActivity.LAUNCH_COLLECTION_EXTRA)
        val videoId = id(HomeActivity.LAUNCH_VIDEO_EXTRA)
        val liveEventId = id(HomeActivity.LAUNCH_LIVE_EVENT_EXTRA)
        if (collectionId == null && videoId == null && liveEventId == null) return null
        val contextParent = id(HomeActivity.CONTEXT_PARENT_ID_EXTRA)?.let { ContextParent(it) }
        return DeepLinkParameters(videoId, collectionId, liveEventId, contextParent)
    }
}
