/*
 * Shows an extra file as a row with a thumbnail or, if there is none, its file extension, plus a
 * lock overlay, a title and a description. The constructor finds the views once, resizes the card
 * on tablets and routes item clicks to onItemSelected with the holder's adapter position. bind
 * fills the views from an ItemContext. clear empties them and resets the click callback, so the
 * owner has to set onItemSelected again before clicks do anything.
 */
package tv.vhx.collection.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.google.android.material.card.MaterialCardView

import tv.vhx.R
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage

class ExtraFileViewHolder(
    view: View,
    private val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
    itemWidth: Int? = null
) : ClearableItemViewHolder(view) {

    private val thumbnailContainer: View = view.findViewById(R.id.thumbnailContainer)
    private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    private val extension: TextView = view.findViewById(R.id.extension)
    private val lockOverlay: ImageView = view.findViewById(R.id.lock_overlay)
    private val itemTitle: TextView = view.findViewById(R.id.item_title)
    private val itemSubtitle: TextView = view.findViewById(R.id.item_subtitle)

    init {
        // Tablet sizing only applies when the container is a MaterialCardView; any other container
        // keeps its layout size.
        if (Device.type == Device.Type.TABLET) {
            (thumbnailContainer as? MaterialCardView)?.apply {
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.tablet_row_thumbnail_width)
                layoutParams.height = resources.getDimensionPixelSize(R.dimen.tablet_row_thumbnail_height)
            }
        }
        // The lambda reads onItemSelected when the click happens, so later reassignments of the
        // callback take effect.
        itemView.setOnClickListener { onItemSelected(bindingAdapterPosition) }
    }

    fun bind(itemContext: ItemContext<ExtraFile>) {
        val item = itemContext.item

        // Without a thumbnail the file extension is shown instead
        if (item.getListThumbnailOrBlank().isBlank()) {
            // A format of "pdf" shows as ".pdf".
            extension.text = ".${item.format}"
            // isInvisible keeps the view's space, so the row layout does not shift between the two
            // cases.
            thumbnail.isInvisible = true
            extension.isVisible = true
        } else {
            when (thumbnailType) {
                ThumbnailType.SQUARE -> thumbnail.loadImage(item.getSquareThumbnailOrBlank())
                ThumbnailType.VERTICAL -> thumbnail.loadImage(item.getVerticalThumbnailOrBlank())
                else -> thumbnail.loadImage(item.getListThumbnailOrBlank())
            }
            thumbnail.isVisible = true
            extension.isInvisible = true
        }
        lockOverlay.isVisible = itemContext.isLocked()

        itemTitle.text = item.title
        itemSubtitle.text = item.description
    }

    override fun clear() {
        extension.text = ""
        extension.isInvisible = true
        thumbnail.isInvisible = true
        itemTitle.text = ""
        itemSubtitle.text = ""
        // The old item's click handler is dropped, so a recycled holder cannot report clicks for
        // its previous item.
        onItemSelected = {}
    }

    var onItemSelected: (Int) -> Unit = {}
}
