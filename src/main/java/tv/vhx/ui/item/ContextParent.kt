package tv.vhx.ui.item

import java.io.Serializable

/** The collection an item was opened from, e.g. the series of an episode. */
data class ContextParent(val collectionId: Long, val title: String? = null) : Serializable
