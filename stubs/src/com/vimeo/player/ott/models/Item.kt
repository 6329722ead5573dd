/*
 * Stand-in for the player SDK's item model (com.vimeo.player.ott.models), which no registry serves:
 * only the members the app calls, filled from the API's JSON by Gson.
 */
package com.vimeo.player.ott.models

import com.google.gson.annotations.SerializedName

open class Item {
    var id: Long = 0
    var title: String? = null
    var description: String? = null

    /** Thumbnail URLs by kind ("list", "square", "vertical"); empty when the item has none. */
    @SerializedName("thumbnails")
    var thumbnails: Map<String, String>? = null

    /** Product ids that unlock this item; empty when the item is free. */
    @SerializedName("product_ids")
    var productIds: List<Long>? = null

    override fun equals(other: Any?) = other is Item && other.javaClass == javaClass && other.id == id

    override fun hashCode() = id.hashCode()
}
