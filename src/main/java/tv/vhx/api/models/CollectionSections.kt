package tv.vhx.api.models

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType

/** The sections of a series (its seasons, maybe among other collections). */
class CollectionSections(private val sections: List<Collection>) {
    /**
     * Keeps the server's order and drops the sections of other types.
     */
    fun getSeasons(): List<Collection> = sections.filter { it.type == CollectionType.SEASON }
}

class CollectionSection(val id: Long, val title: String?)
