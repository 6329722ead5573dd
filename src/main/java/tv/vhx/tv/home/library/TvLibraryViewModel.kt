/*
 * Loads the user's list through the my-list manager, and publishes the manager's items to
 * libraryItems once its reload completes on the main thread.
 */
package tv.vhx.tv.home.library

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.vimeo.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.controllers.UserController
import tv.vhx.extension.debugLog

class TvLibraryViewModel : ViewModel() {

    /**
     * Starts empty, so observers get a value before any load.
     */
    val libraryItems = MutableLiveData<List<Item>>(emptyList())
    private val disposables = CompositeDisposable()

    /**
     * Reads manager.items only after the manager's refresh completes. An error is logged and
     * leaves the old list in place.
     */
    fun refresh() = UserController.withMyListManager {
        val manager = this
        refresh()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ libraryItems.value = manager.items }, { debugLog("My list not loaded", it) })
            .addTo(disposables)
    }

    /**
     * Drops any pending reload when the ViewModel is cleared.
     */
    override fun onCleared() = disposables.clear()
}
