package tv.vhx.tv.home.library

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import tv.vhx.R
import tv.vhx.tv.home.ItemsPageFragment

/** The Library page: the user's list, shared with the activity's [TvLibraryViewModel]. */
class TvLibraryFragment : ItemsPageFragment() {

    private val viewModel: TvLibraryViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.libraryItems.observe(this) { items ->
            title = getString(if (items.isEmpty()) R.string.tv_library_empty else R.string.tv_library_title)
            showItems(items)
        }
    }

    /** Called when the user comes back to the library: the list may have changed meanwhile. */
    fun onReturn() {
        viewModel.refresh()
    }
}
