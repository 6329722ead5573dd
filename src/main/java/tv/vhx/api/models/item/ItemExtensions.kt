package tv.vhx.api.models.item

import android.text.format.DateUtils
import androidx.core.text.HtmlCompat
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/** The description, its HTML markup turned into styled text. */
fun Item.getDescriptionHtml(): CharSequence =
    HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()

/**
 * Empty, never null, when there are no thumbnails or no "list" key.
 */
fun Item.getListThumbnailOrBlank(): String = thumbnails?.get("list").orEmpty()

fun Item.getSquareThumbnailOrBlank(): String = thumbnails?.get("square").orEmpty()

fun Item.getVerticalThumbnailOrBlank(): String = thumbnails?.get("vertical").orEmpty()

/** A collection's item count, a video's duration (or "Live"); null for other items. */
fun Item.getSubtitle(): String? = when (this) {
    is Collection -> VHXApplication.res.getQuantityString(R.plurals.item_header_items_count, itemsCount, itemsCount)
    is OttVideo -> if (isLive) VHXApplication.getString(R.string.item_header_live) else DateUtils.formatElapsedTime(duration)
    else -> null
}

/** Locked when the item lists products and the user's last fetched permissions unlock none of them. */
fun ItemContext<*>.isLocked(): Boolean {
    val productIds = item.productIds.orEmpty()
    // Permissions not fetched yet, or null, unlock nothing.
    val unlocked = AccessApiClient.permissions?.unlockedProductIds.orEmpty()
    // Items without products are never locked. For example, products [3, 7] with 7 unlocked is
    // unlocked, and with none unlocked it is locked.
    return productIds.isNotEmpty() && productIds.none { it in unlocked }
}
