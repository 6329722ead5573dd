package tv.vhx.tv.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.isLocked
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment

/**
 * An item's title and description. A video is reloaded from the API and can be played, or, while
 * locked, unlocked through its one-off product's purchase screen or else the subscription gate.
 */
class TvItemDetailsFragment : Fragment() {

    private val disposables = CompositeDisposable()
    private lateinit var item: Item
    private val navigation get() = activity as? NavigationController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = FragmentBundleHelper.getItem(requireArguments(), KEY_ITEM) as Item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_item_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.details_play_button).setOnClickListener {
            navigation?.navigateToFragment(TvPlaybackFragment.newInstance(item.id))
        }
        view.findViewById<View>(R.id.details_unlock_button).setOnClickListener { unlock() }
        show()
        if (item is OttVideo) {
            BrandInteractor.getSiteApiClient().video(item.id).get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ item = it; show() }, { debugLog("Video not loaded", it) })
                .addTo(disposables)
        }
    }

    private fun show() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.details_title).text = item.title
        view.findViewById<TextView>(R.id.details_description).text =
            HtmlCompat.fromHtml(item.description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        val parent = requireArguments().getSerializable(KEY_PARENT) as? ContextParent
        val locked = ItemContext(item, parent).isLocked()
        val play = view.findViewById<View>(R.id.details_play_button).apply { isVisible = item is OttVideo && !locked }
        val unlock = view.findViewById<View>(R.id.details_unlock_button).apply { isVisible = locked }
        (if (locked) unlock else play).requestFocus()
    }

    private fun unlock() {
        val productIds = item.productIds.orEmpty()
        BrandInteractor.getSiteApiClient().products()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ products ->
                val product = products.firstOrNull { it.id in productIds && !it.isSubscription }
                navigation?.navigateToFragment(
                    if (product != null) TvPurchaseProductFragment.newInstance(product) else SubscriptionGateFragment()
                )
            }, { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) })
            .addTo(disposables)
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        const val KEY_ITEM = "TvItemDetailsFragment.Item"
        private const val KEY_PARENT = "TvItemDetailsFragment.Parent"

        fun newInstance(item: Item, contextParent: ContextParent? = null) = TvItemDetailsFragment().apply {
            arguments = bundleOf(KEY_PARENT to contextParent).also { FragmentBundleHelper.putItem(it, KEY_ITEM, item) }
        }
    }
}
