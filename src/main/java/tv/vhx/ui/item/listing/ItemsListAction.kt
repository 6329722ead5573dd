package tv.vhx.ui.item.listing

import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

sealed class ItemsListAction {
    class ItemSelected(val itemContext: ItemContext<Item>) : ItemsListAction()

    /** The sort button of [collection]'s list header. */
    class SortSelected(val collection: Collection) : ItemsListAction()
}
