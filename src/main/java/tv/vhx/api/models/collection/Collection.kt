package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item

class Collection : Item() {
    var type: CollectionType = CollectionType.CATEGORY

    @SerializedName("items_count")
    var itemsCount: Int = 0
}
