package tv.vhx.api.models

import com.vimeo.player.ott.models.Item

/** One page of a listing; total counts every item of the listing, not just this page. */
class ItemsPage(val items: List<Item>, val total: Int)
