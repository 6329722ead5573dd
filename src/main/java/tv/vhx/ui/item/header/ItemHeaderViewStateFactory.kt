package tv.vhx.ui.item.header

import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSubtitle
import tv.vhx.ui.item.ItemContext

object ItemHeaderViewStateFactory {

    fun from(itemContext: ItemContext<*>, listener: (ItemHeaderView.State.Action) -> Unit?) = with(itemContext.item) {
        ItemHeaderView.State(title.orEmpty(), getSubtitle(), getListThumbnailOrBlank(), listener)
    }
}
