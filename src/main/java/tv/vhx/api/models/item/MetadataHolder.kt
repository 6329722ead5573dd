package tv.vhx.api.models.item

import com.vimeo.player.ott.models.video.metadata.SearchableMetadata

/**
 * Lets item screens read cast, crew and tags without knowing the item class.
 */
interface MetadataHolder {
    val metadata: Metadata?
}

/** Cast, crew and tags of an item (JSON "metadata"). */
data class Metadata(
    val cast: List<SearchableMetadata>? = null,
    val crew: List<SearchableMetadata>? = null,
    val tags: List<SearchableMetadata>? = null
)
