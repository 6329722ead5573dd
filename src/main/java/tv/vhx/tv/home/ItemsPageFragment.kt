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

/**
 * A page of [TvHomeFragment] showing items as a grid of cards; a clicked card opens its item.
 */
abstract class ItemsPageFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    protected val itemsAdapter = ArrayObjectAdapter(ItemCardPresenter())

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = COLUMNS }
        adapter = itemsAdapter
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            (activity as? NavigationController)?.openItem(item as Item)
        }
    }

    /** Replaces the shown items. */
    protected fun showItems(items: List<Item>) {
        itemsAdapter.clear()
        itemsAdapter.addAll(0, items)
    }

    companion object {
        const val COLUMNS = 4
    }
}

/** Opens a collection's details, or the details of any other item. */
fun NavigationController.openItem(item: Item) {
    if (item is Collection) {
        navigateToFragment(CollectionDetailsFragment.newInstance(item.id))
    } else {
        navigateToFragment(TvItemDetailsFragment.newInstance(item))
    }
}

/** A card with the item's list thumbnail, title, and its duration or item count. */
class ItemCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val res = parent.resources
            setMainImageDimensions(
                res.getDimensionPixelSize(R.dimen.tv_card_width),
                res.getDimensionPixelSize(R.dimen.tv_card_height)
            )
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        val entry = item as Item
        val res = card.resources
        card.titleText = entry.title
        card.contentText = when (entry) {
            is OttVideo -> res.getString(R.string.tv_card_duration, (entry.duration + 59) / 60)
            is Collection -> res.getString(R.string.tv_card_items, entry.itemsCount)
            else -> null
        }
        val thumbnail = entry.getListThumbnailOrBlank()
        if (thumbnail.isNotBlank()) card.mainImageView.loadImage(thumbnail)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}
