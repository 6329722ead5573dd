package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.vimeo.player.ott.models.Item
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ItemContext

/** The description, whose HTML markup is turned into styled text; empty when there is none. */
fun Item.getDescriptionHtml(): CharSequence =
    HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()

fun Item.getListThumbnailOrBlank(): String = thumbnails?.get("list").orEmpty()

fun Item.getSquareThumbnailOrBlank(): String = thumbnails?.get("square").orEmpty()

fun Item.getVerticalThumbnailOrBlank(): String = thumbnails?.get("vertical").orEmpty()

/**
 * An item listing product ids is locked until the user's last fetched permissions unlock one of
 * them; an item without product ids is free.
 */
fun ItemContext<*>.isLocked(): Boolean {
    val productIds = item.productIds.orEmpty()
    if (productIds.isEmpty()) return false
    val unlocked = AccessApiClient.permissions?.unlockedProductIds.orEmpty()
    return productIds.none { it in unlocked }
}
