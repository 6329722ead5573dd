package tv.vhx.ui.item.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSubtitle
import tv.vhx.api.models.item.isLocked
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.collection.viewholders.ExtraFileViewHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.imaging.loadImage

/** The paged item list with its header row; item clicks and the header's sort button reach [onAction]. */
class ItemsPagingAdapter(private val onAction: (ItemsListAction) -> Unit) :
    PagingDataAdapter<ItemsPagingAdapter.ListItem, RecyclerView.ViewHolder>(DIFF) {

    sealed class ListItem {
        class Content(val itemContext: ItemContext<Item>) : ListItem()
        class Header(val header: ItemsListHeader) : ListItem()
    }

    override fun getItemViewType(position: Int) = when ((getItem(position) as? ListItem.Content)?.itemContext?.item) {
        null -> R.layout.item_list_header
        is ExtraFile -> 1
        else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == R.layout.item_list_header) return HeaderViewHolder(inflater.inflate(viewType, parent, false))
        val row = inflater.inflate(R.layout.item_list_row, parent, false)
        return if (viewType == 1) ExtraFileViewHolder(row) else ItemViewHolder(row)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItem = getItem(position)
        val itemContext = (listItem as? ListItem.Content)?.itemContext ?: return (holder as HeaderViewHolder).bind((listItem as ListItem.Header).header)
        val item = itemContext.item
        if (holder is ItemViewHolder) holder.bind(itemContext)
        if (holder is ExtraFileViewHolder && item is ExtraFile) {
            holder.bind(ItemContext(item, itemContext.parent))
            holder.onItemSelected = ::onContentSelected
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ClearableItemViewHolder)?.clear()
    }

    private fun onContentSelected(position: Int) {
        val content = (if (position == RecyclerView.NO_POSITION) null else peek(position)) as? ListItem.Content ?: return
        onAction(ItemsListAction.ItemSelected(content.itemContext))
    }

    /** A video or collection row. */
    private inner class ItemViewHolder(view: View) : ClearableItemViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val lock: View = view.findViewById(R.id.lock_overlay)
        private val title: TextView = view.findViewById(R.id.item_title)
        private val subtitle: TextView = view.findViewById(R.id.item_subtitle)

        init {
            view.setOnClickListener { onContentSelected(bindingAdapterPosition) }
        }

        fun bind(itemContext: ItemContext<Item>) {
            val item = itemContext.item
            thumbnail.loadImage(item.getListThumbnailOrBlank())
            lock.isVisible = itemContext.isLocked()
            title.text = item.title
            subtitle.text = item.getSubtitle() ?: item.description
        }

        override fun clear() {
            thumbnail.loadImage("")
            lock.isVisible = false
            title.text = ""
            subtitle.text = ""
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.list_header_title)
        private val sortButton: View = view.findViewById(R.id.list_header_sort)

        fun bind(header: ItemsListHeader) {
            sortButton.isVisible = (header as? ItemsListHeader.SortListHeader)?.isSortable == true
            title.text = when (header) {
                is ItemsListHeader.SeasonListHeader -> header.collectionSection.title
                is ItemsListHeader.SimpleListHeader -> header.item.title
                is ItemsListHeader.SortListHeader -> {
                    sortButton.setOnClickListener { onAction(ItemsListAction.SortSelected(header.collection)) }
                    header.collection.getSubtitle()
                }
            }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ListItem>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem) =
                (oldItem as? ListItem.Content)?.itemContext?.item == (newItem as? ListItem.Content)?.itemContext?.item

            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem) = oldItem.look() == newItem.look()

            fun ListItem.look(): Any = when (this) {
                is ListItem.Header -> header
                is ListItem.Content -> itemContext.item.run { listOf(title, description, thumbnails) }
            }
        }
    }
}
