package tv.vhx.tv.itemsgrid

import tv.vhx.api.models.collection.Collection as CollectionModel
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.ui.item.ItemContext

/** Builds the paging source of an item listing; a null [contentType] is an empty listing. */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    sealed class ContentType {
        /** The items of collection [id], sorted by [ordering] (null = the site's order). */
        data class Collection(val id: Long, val ordering: String?) : ContentType()

        companion object {
            /** A collection lists its own items; other items have no listing. */
            fun from(itemContext: ItemContext<*>): ContentType? =
                (itemContext.item as? CollectionModel)?.let { Collection(it.id, null) }
        }
    }

    /**
     * Null or non-collection content passes a null id and ordering.
     */
    fun create() = (contentType as? ContentType.Collection).let { CountableItemsPagingSource(it?.id, it?.ordering) }
}
