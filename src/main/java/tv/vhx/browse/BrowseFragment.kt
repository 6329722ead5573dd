package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vimeo.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.home.ItemListScreen
import tv.vhx.home.openItemDetails

/**
 * The browse tab: the site's home rows (collections) as a list of titles. Nothing is loaded until
 * [onFirstDisplay], which the home screen calls once browsing is allowed.
 */
class BrowseFragment : BaseFragment() {

    private val disposables = CompositeDisposable()
    private var screen: ItemListScreen? = null
    private var rows: List<Item>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_item_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = ItemListScreen(view) { openItemDetails(it) }.apply { rows?.let { showItems(it) } }
    }

    override fun onDestroyView() {
        screen = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** Loads the browse rows; called when the tab is first shown to a user allowed to browse. */
    fun onFirstDisplay() {
        screen?.showLoading()
        BrandInteractor.getSiteApiClient().browse()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { screen?.showError() },
                onSuccess = {
                    rows = it
                    screen?.showItems(it)
                }
            )
            .addTo(disposables)
    }
}
