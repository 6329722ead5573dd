package tv.vhx.ui.item.header

import android.text.format.DateUtils
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.ui.item.ItemContext

object ItemHeaderViewStateFactory {

    /**
     * The header of [itemContext]'s item; the subtitle is a collection's item count, a video's
     * duration (or "Live") or a file's format.
     */
    fun from(
        itemContext: ItemContext<*>,
        listener: (ItemHeaderView.State.Action) -> Unit?
    ): ItemHeaderView.State {
        val item = itemContext.item
        val subtitle: CharSequence? = when (item) {
            is Collection -> VHXApplication.res.getQuantityString(R.plurals.item_header_items_count, item.itemsCount, item.itemsCount)
            is OttVideo -> if (item.isLive) VHXApplication.getString(R.string.item_header_live)
            else DateUtils.formatElapsedTime(item.duration)
            is ExtraFile -> item.format?.uppercase()
            else -> null
        }
        return ItemHeaderView.State(
            title = item.title.orEmpty(),
            subtitle = subtitle,
            thumbnailUrl = item.getListThumbnailOrBlank(),
            isLocked = itemContext.isLocked(),
            parent = itemContext.parent,
            highlight = (item as? MetadataHolder)?.metadata?.crew?.firstOrNull(),
            listener = listener
        )
    }
}
