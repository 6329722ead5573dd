package tv.vhx.tv.home.explore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor

/** The home screen's browse rows, as the site API lists them. */
class TvBrowseViewModel : ViewModel() {

    private val _rows = MutableLiveData<List<Collection>>()
    val rows: LiveData<List<Collection>> = _rows
    private val disposables = CompositeDisposable()

    /** Fetches the rows again; on failure the current rows stay. */
    fun refresh() {
        BrandInteractor.getSiteApiClient().browse()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _rows.value = it }, { error -> debugLog("Browse rows not loaded", error) })
            .addTo(disposables)
    }

    override fun onCleared() {
        disposables.clear()
    }
}
