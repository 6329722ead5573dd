package tv.vhx.api.models

import com.vimeo.player.ott.models.Item

/** One page of a listing; [total] counts the whole listing. */
class ItemsPage(val items: List<Item>, val total: Int)
