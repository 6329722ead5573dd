package tv.vhx.ui.item.listing

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/** A video or collection row (layout item_list_row): thumbnail, lock, title and duration / item count. */
class ItemViewHolder(view: View, private val thumbnailType: ThumbnailType) : ClearableItemViewHolder(view) {

    private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    private val lockOverlay: ImageView = view.findViewById(R.id.lock_overlay)
    private val itemTitle: TextView = view.findViewById(R.id.item_title)
    private val itemSubtitle: TextView = view.findViewById(R.id.item_subtitle)

    var onItemSelected: (Int) -> Unit = {}

    init {
        itemView.setOnClickListener { onItemSelected(bindingAdapterPosition) }
    }

    fun bind(itemContext: ItemContext<Item>) {
        val item = itemContext.item
        thumbnail.loadImage(
            when (thumbnailType) {
                ThumbnailType.SQUARE -> item.getSquareThumbnailOrBlank()
                ThumbnailType.VERTICAL -> item.getVerticalThumbnailOrBlank()
                else -> item.getListThumbnailOrBlank()
            }
        )
        thumbnail.isVisible = true
        lockOverlay.isVisible = itemContext.isLocked()
        itemTitle.text = item.title
        itemSubtitle.text = when (item) {
            is OttVideo -> if (item.isLive) itemView.context.getString(R.string.item_header_live)
            else DateUtils.formatElapsedTime(item.duration)
            is Collection -> itemView.resources.getQuantityString(R.plurals.item_header_items_count, item.itemsCount, item.itemsCount)
            else -> item.description
        }
    }

    override fun clear() {
        thumbnail.loadImage("")
        thumbnail.isInvisible = true
        lockOverlay.isVisible = false
        itemTitle.text = ""
        itemSubtitle.text = ""
        onItemSelected = {}
    }
}
