package tv.vhx.api.models.item

import com.vimeo.player.ott.models.video.metadata.SearchableMetadata

/** An item that carries cast, crew and tags. */
interface MetadataHolder {
    val metadata: Metadata?
}

/** Cast, crew and tags of an item (JSON "metadata"); each entry can start a metadata search. */
data class Metadata(
    val cast: List<SearchableMetadata>? = null,
    val crew: List<SearchableMetadata>? = null,
    val tags: List<SearchableMetadata>? = null
)
