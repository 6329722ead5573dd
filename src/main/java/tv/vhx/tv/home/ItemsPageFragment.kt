/*
 * A leanback grid page for BrowseSupportFragment. Each page owns a MainFragmentAdapter and an
 * array adapter of item cards in four columns. A click on a Collection opens collection details,
 * and any other entry opens item details, both through the NavigationController activity.
 * Subclasses fill the grid with showItems. ItemCardPresenter draws each card with a title, a
 * duration or item-count line, and a thumbnail.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.ViewGroup
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridPresenter
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.util.imaging.loadImage

/** A [TvHomeFragment] page: a grid of item cards opening their collection or details. */
abstract class ItemsPageFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Returned to BrowseSupportFragment so it can host this grid as a page.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    protected val itemsAdapter = ArrayObjectAdapter(ItemCardPresenter())

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter and adapter are set in onCreate, before the grid's view is built.
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = COLUMNS }
        adapter = itemsAdapter
        // Every entry that is not a Collection is cast to Item for the details screen.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            (activity as? NavigationController)?.navigateToFragment(
                if (item is Collection) CollectionDetailsFragment.newInstance(item.id) else TvItemDetailsFragment.newInstance(item as Item)
            )
        }
    }

    protected fun showItems(items: List<Item>) {
        itemsAdapter.clear()
        // Clearing and then adding at 0 replaces the whole list.
        itemsAdapter.addAll(0, items)
    }

    companion object {
        const val COLUMNS = 4
    }
}

class ItemCardPresenter : Presenter() {

    /**
     * Cards are focusable for remote navigation, with image size taken from tv_card_width and
     * tv_card_height.
     */
    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(
        ImageCardView(parent.context).apply { isFocusable = true; resources.run { setMainImageDimensions(getDimensionPixelSize(R.dimen.tv_card_width), getDimensionPixelSize(R.dimen.tv_card_height)) } }
    )

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        val entry = item as Item
        card.titleText = entry.title
        // Duration is divided by 60 rounding up: 61 gives (61 + 59) / 60 = 2, and 60 gives 1.
        // Items that are neither video nor collection get no second line.
        card.contentText = when (entry) {
            is OttVideo -> card.resources.getString(R.string.tv_card_duration, (entry.duration + 59) / 60)
            is Collection -> card.resources.getString(R.string.tv_card_items, entry.itemsCount)
            else -> null
        }
        // A blank thumbnail is skipped, and no image is loaded.
        entry.getListThumbnailOrBlank().takeIf { it.isNotBlank() }?.let { card.mainImageView.loadImage(it) }
    }

    /**
     * Clearing the image keeps a reused card from showing its previous thumbnail.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}
