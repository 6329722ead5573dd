package tv.vhx.util

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import java.io.Serializable
import tv.vhx.home.HomeActivity
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent

/** Deep links: `…/collections/12?video=5&season=1` (season 1 = first), `…/videos/5`, `…/live_events/3`; `vhx://videos/5` too. */
object DeepLinkHelper {

    /** What a deep link asks to open; season is an index in the series' season list. */
    data class DeepLinkParameters(
        val videoId: Long? = null,
        val collectionId: Long? = null,
        val liveEventId: Long? = null,
        val contextParent: ContextParent? = null,
        val season: Int? = null
    ) : Serializable

    /** Search intents go to [searchFragment]; links and the LAUNCH_* extras to [onDeepLink]. True if handled. */
    fun handleIntent(intent: Intent, searchFragment: SearchFragment?, onDeepLink: (DeepLinkParameters?) -> Boolean): Boolean {
        if (intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: return false
            // Returns false when there is no search fragment to take the query.
            searchFragment?.search(query) ?: return false
            return true
        }
        // VIEW intents are parsed from their URI. Every other action is read from the extras.
        val parameters = (if (intent.action == Intent.ACTION_VIEW) intent.data?.let(::parse) else fromExtras(intent))
        return parameters != null && onDeepLink(parameters)
    }

    /** Link-attribution SDK stand-in: the ids of [activity]'s intent link go to [onLink]. */
    fun initBranch(
        activity: Activity,
        onLink: (videoId: Long?, collectionId: Long?, liveEventId: Long?, contextParent: ContextParent?) -> Unit
    ) {
        // Without a data URI, onLink is not called.
        val parameters = activity.intent?.data?.let(::parse) ?: return
        onLink(parameters.videoId, parameters.collectionId, parameters.liveEventId, parameters.contextParent)
    }

    private fun parse(uri: Uri): DeepLinkParameters? {
        val segments = if (uri.scheme == "http" || uri.scheme == "https") uri.pathSegments else listOfNotNull(uri.host) + uri.pathSegments
        // When name is absent, indexOf gives -1 and getOrNull(0) would return the first segment;
        // takeIf discards that. A segment that is not a number yields null.
        fun idAfter(name: String) = segments.getOrNull(segments.indexOf(name) + 1)?.takeIf { name in segments }?.toLongOrNull()
        // A video id in the path takes precedence over the ?video= query parameter.
        return of(
            idAfter("collections"), idAfter("videos") ?: uri.getQueryParameter("video")?.toLongOrNull(), idAfter("live_events"),
            season = uri.getQueryParameter("season")?.toIntOrNull()?.minus(1)?.takeIf { it >= 0 }
        )
    }

    private fun fromExtras(intent: Intent): DeepLinkParameters? {
        // A missing or non-positive extra counts as absent.
        fun id(key: String) = intent.getLongExtra(key, 0L).takeIf { it > 0L }
        return of(
            id(HomeActivity.LAUNCH_COLLECTION_EXTRA), id(HomeActivity.LAUNCH_VIDEO_EXTRA), id(HomeActivity.LAUNCH_LIVE_EVENT_EXTRA),
            id(HomeActivity.CONTEXT_PARENT_ID_EXTRA)?.let { ContextParent(it) }
        )
    }

    /** The parameters, or null when they name nothing to open. */
    private fun of(collectionId: Long?, videoId: Long?, liveEventId: Long?, parent: ContextParent? = null, season: Int? = null) =
        if (collectionId == null && videoId == null && liveEventId == null) null
        else DeepLinkParameters(videoId, collectionId, liveEventId, parent, season)
}
