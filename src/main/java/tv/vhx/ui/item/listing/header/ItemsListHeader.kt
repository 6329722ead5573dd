package tv.vhx.ui.item.listing.header

import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.CollectionSection
import tv.vhx.api.models.collection.Collection

/** The row above an item list. */
sealed class ItemsListHeader {

    /** The selected season of a series; [isSeasonReversed] when its episodes are listed last first. */
    class SeasonListHeader(val collectionSection: CollectionSection, val isSeasonReversed: Boolean) : ItemsListHeader()

    /** A collection's item count, with a sort button when [isSortable]. */
    class SortListHeader(val collection: Collection, val isSortable: Boolean) : ItemsListHeader()

    /** The title of the item the list belongs to. */
    class SimpleListHeader(val item: Item) : ItemsListHeader()

    companion object {
        /** The header of a series' season. */
        operator fun invoke(collectionSection: CollectionSection, isSeasonReversed: Boolean): ItemsListHeader =
            SeasonListHeader(collectionSection, isSeasonReversed)
    }
}
