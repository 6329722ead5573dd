package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.home.ItemListScreen
import tv.vhx.home.openItemDetails
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Overlay listing the items that match a metadata entry (a cast or crew member, a tag), found by
 * searching the site for its name. New arguments show another entry in the same overlay.
 */
class MetadataSearchFragment : BaseFragment() {

    private var screen: ItemListScreen? = null
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_item_list, container, false).apply {
            setBackgroundColor(ThemeManager.getAppBackgroundColor(inflater.context))
            isClickable = true
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = ItemListScreen(view) { openItemDetails(it) }
        load()
    }

    override fun onDestroyView() {
        loading?.dispose()
        screen = null
        super.onDestroyView()
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        load()
    }

    private fun load() {
        val screen = screen ?: return
        val name = arguments?.getString(NAME) ?: return
        screen.setTitle(name)
        screen.showLoading()
        loading?.dispose()
        loading = BrandInteractor.getSiteApiClient().search(name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { screen.showError() },
                onSuccess = { screen.showItems(it) }
            )
    }

    companion object {
        private const val NAME = "metadataName"

        fun newInstance(metadata: SearchableMetadata) = MetadataSearchFragment().apply {
            arguments = bundleOf(NAME to metadata.name)
        }
    }
}
