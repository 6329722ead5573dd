package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType

/** The sections of a series (its seasons, possibly among other collections). */
class CollectionSections(@SerializedName("sections") private val sections: List<Collection>) {
    fun getSeasons(): List<Collection> = sections.filter { it.type == CollectionType.SEASON }
}

class CollectionSection(val id: Long, val title: String?)
