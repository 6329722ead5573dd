/*
 * Shows an item's title, HTML description and one action button. The item comes from the
 * arguments, and a video is fetched again from the site API, with show() run once more on the
 * fresh copy. The lock state comes from an ItemContext built with the parent from the arguments. A
 * locked item's button fetches products and opens the first non-subscription product the item
 * lists, or else the subscription gate. An unlocked video's button opens playback. Requests are
 * added to the screen's disposables.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.isLocked
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.TvScreenFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment

/** A video is reloaded and played or, while locked, unlocked through its one-off product or the subscription gate. */
class TvItemDetailsFragment : TvScreenFragment() {

    /**
     * Replaced by the reloaded video, so show() and the button read the newest copy.
     */
    private lateinit var item: Item
    private val navigation get() = activity as? NavigationController

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The stored copy is shown at once, and the reload may replace it.
        item = FragmentBundleHelper.getItem(requireArguments(), KEY_ITEM) as Item
        show()
        if (item is OttVideo) {
            // A failed reload is only logged, and the stored copy stays on screen.
            BrandInteractor.getSiteApiClient().video(item.id).get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ item = it; show() }, { debugLog("Video not loaded", it) })
                .addTo(disposables)
        }
    }

    private fun show() {
        text(R.id.screen_title).text = item.title
        // A null description shows as empty text.
        text(R.id.screen_text).text = HtmlCompat.fromHtml(item.description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // A missing parent, or one of another type, is passed as null.
        val locked = ItemContext(item, requireArguments().getSerializable("parent") as? ContextParent).isLocked()
        text(R.id.screen_button).apply {
            setText(if (locked) R.string.tv_details_unlock else R.string.tv_details_play)
            setOnClickListener { if (locked) unlock() else navigation?.navigateToFragment(TvPlaybackFragment.newInstance(item.id)) }
            // An unlocked item that is not a video hides the button. A locked item shows Unlock
            // whatever its type.
            isVisible = locked || item is OttVideo
            // Focus goes to the button so the remote can press it at once.
            requestFocus()
        }
    }

    private fun unlock() {
        // The item's product ids. An empty list leads to the subscription gate.
        val productIds = item.productIds.orEmpty()
        BrandInteractor.getSiteApiClient().products()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ products ->
                val product = products.firstOrNull { it.id in productIds && !it.isSubscription }
                navigation?.navigateToFragment(if (product != null) TvPurchaseProductFragment.newInstance(product) else SubscriptionGateFragment())
            }, { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) })
            .addTo(disposables)
    }

    companion object {
        /**
         * Argument key for the item. The parent is stored under "parent".
         */
        const val KEY_ITEM = "TvItemDetailsFragment.Item"

        fun newInstance(item: Item, contextParent: ContextParent? = null) = TvItemDetailsFragment().apply {
            // contextParent may be null. The item is written by FragmentBundleHelper under
            // KEY_ITEM.
            arguments = bundleOf("parent" to contextParent).also { FragmentBundleHelper.putItem(it, KEY_ITEM, item) }
        }
    }
}
