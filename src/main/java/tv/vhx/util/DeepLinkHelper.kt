package tv.vhx.util

import java.io.Serializable
import tv.vhx.ui.item.ContextParent

object DeepLinkHelper {

    /** What a deep link asks to open; season is an index in the series' season list. */
    data class DeepLinkParameters(
        val videoId: Long? = null,
        val collectionId: Long? = null,
        val liveEventId: Long? = null,
        val contextParent: ContextParent? = null,
        val season: Int? = null
    ) : Serializable
}
