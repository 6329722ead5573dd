package tv.vhx.ui.item

import com.vimeo.player.ott.models.Item

/** An item together with where it was reached from. */
class ItemContext<T : Item>(val item: T, val parent: ContextParent? = null)
