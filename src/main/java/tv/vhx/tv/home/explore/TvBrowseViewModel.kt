/*
 * Holds the browse collections for the TV home screen. Each refresh fetches them from the site API
 * and publishes them on the main thread to rows, which the home fragment turns into headers.
 */
package tv.vhx.tv.home.explore

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor

class TvBrowseViewModel : ViewModel() {

    val rows = MutableLiveData<List<Collection>>()
    private val disposables = CompositeDisposable()

    /**
     * An error is only logged, and rows keeps its previous value. Every call adds its own
     * subscription.
     */
    fun refresh() {
        BrandInteractor.getSiteApiClient().browse()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rows.value = it }, { debugLog("Browse rows not loaded", it) })
            .addTo(disposables)
    }

    /**
     * Drops the pending fetches when the ViewModel is cleared.
     */
    override fun onCleared() = disposables.clear()
}
