package tv.vhx.ui.item.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.collection.viewholders.ExtraFileViewHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

/**
 * The paged item list with its header row; extra files use [ExtraFileViewHolder], other items
 * [ItemViewHolder]. Clicks and the header's sort button reach [onAction].
 */
class ItemsPagingAdapter(
    private val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
    private val onAction: (ItemsListAction) -> Unit
) : PagingDataAdapter<ItemsPagingAdapter.ListItem, RecyclerView.ViewHolder>(DIFF) {

    sealed class ListItem {
        class Content(val itemContext: ItemContext<Item>) : ListItem()
        class Header(val header: ItemsListHeader) : ListItem()
    }

    override fun getItemViewType(position: Int): Int = when (val listItem = getItem(position)) {
        is ListItem.Header -> TYPE_HEADER
        is ListItem.Content -> if (listItem.itemContext.item is ExtraFile) TYPE_EXTRA_FILE else TYPE_ITEM
        null -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_list_header, parent, false))
            TYPE_EXTRA_FILE -> ExtraFileViewHolder(inflater.inflate(R.layout.item_list_row, parent, false), thumbnailType)
            else -> ItemViewHolder(inflater.inflate(R.layout.item_list_row, parent, false), thumbnailType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val listItem = getItem(position)) {
            is ListItem.Header -> (holder as HeaderViewHolder).bind(listItem.header)
            is ListItem.Content -> {
                val itemContext = listItem.itemContext
                val item = itemContext.item
                when (holder) {
                    is ExtraFileViewHolder -> if (item is ExtraFile) {
                        holder.bind(ItemContext(item, itemContext.parent))
                        holder.onItemSelected = ::onContentSelected
                    }
                    is ItemViewHolder -> {
                        holder.bind(itemContext)
                        holder.onItemSelected = ::onContentSelected
                    }
                }
            }
            null -> (holder as? ClearableItemViewHolder)?.clear()
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ClearableItemViewHolder)?.clear()
    }

    private fun onContentSelected(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        (peek(position) as? ListItem.Content)?.let { onAction(ItemsListAction.ItemSelected(it.itemContext)) }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.list_header_title)
        private val sortButton: View = view.findViewById(R.id.list_header_sort)

        fun bind(header: ItemsListHeader) {
            sortButton.isVisible = false
            title.text = when (header) {
                is ItemsListHeader.SeasonListHeader -> header.collectionSection.title
                is ItemsListHeader.SimpleListHeader -> header.item.title
                is ItemsListHeader.SortListHeader -> {
                    sortButton.isVisible = header.isSortable
                    sortButton.setOnClickListener { onAction(ItemsListAction.SortSelected(header.collection)) }
                    itemView.resources.getQuantityString(
                        R.plurals.item_header_items_count, header.collection.itemsCount, header.collection.itemsCount
                    )
                }
            }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_EXTRA_FILE = 1
        const val TYPE_ITEM = 2

        val DIFF = object : DiffUtil.ItemCallback<ListItem>() {
            override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = when {
                oldItem is ListItem.Header && newItem is ListItem.Header -> true
                oldItem is ListItem.Content && newItem is ListItem.Content ->
                    oldItem.itemContext.item == newItem.itemContext.item
                else -> false
            }

            override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = when {
                oldItem is ListItem.Header && newItem is ListItem.Header -> oldItem.header === newItem.header
                oldItem is ListItem.Content && newItem is ListItem.Content -> {
                    val old = oldItem.itemContext.item
                    val new = newItem.itemContext.item
                    old.title == new.title && old.description == new.description && old.thumbnails == new.thumbnails
                }
                else -> false
            }
        }
    }
}
