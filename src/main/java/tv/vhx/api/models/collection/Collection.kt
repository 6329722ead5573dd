/*
 * A catalog collection read from JSON with its kind, item count and metadata; type stays CATEGORY
 * when the JSON has no type.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.item.Metadata
import tv.vhx.api.models.item.MetadataHolder

class Collection : Item(), MetadataHolder {
    var type: CollectionType = CollectionType.CATEGORY

    @SerializedName("items_count")
    var itemsCount: Int = 0

    override var metadata: Metadata? = null
}
