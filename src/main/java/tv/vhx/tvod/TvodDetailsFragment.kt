package tv.vhx.tvod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.DetailsScreen

/** Details of a collection sold on its own (TVOD): its title and description from the site API. */
class TvodDetailsFragment : BaseFragment() {

    private var screen: DetailsScreen? = null
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = DetailsScreen(view) { load() }
        load()
    }

    override fun onDestroyView() {
        loading?.dispose()
        screen = null
        super.onDestroyView()
    }

    private fun load() {
        val screen = screen ?: return
        val collectionId = arguments?.getLong(COLLECTION_ID) ?: return
        screen.showLoading()
        loading?.dispose()
        loading = BrandInteractor.getSiteApiClient().collection(collectionId).get()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { screen.showError() },
                onSuccess = { screen.show(it.title, null, it.description) }
            )
    }

    companion object {
        private const val COLLECTION_ID = "collectionId"

        fun newInstance(collectionId: Long) = TvodDetailsFragment().apply {
            arguments = bundleOf(COLLECTION_ID to collectionId)
        }
    }
}
