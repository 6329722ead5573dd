package tv.vhx.ui.item.listing.header

import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.CollectionSection
import tv.vhx.api.models.collection.Collection

/** The row above an item list. */
sealed class ItemsListHeader {

    /** [isSeasonReversed]: the episodes are listed last first. */
    class SeasonListHeader(val collectionSection: CollectionSection, val isSeasonReversed: Boolean) : ItemsListHeader()

    class SortListHeader(val collection: Collection, val isSortable: Boolean) : ItemsListHeader()

    class SimpleListHeader(val item: Item) : ItemsListHeader()

    companion object {
        operator fun invoke(collectionSection: CollectionSection, isSeasonReversed: Boolean): ItemsListHeader =
            SeasonListHeader(collectionSection, isSeasonReversed)
    }
}
