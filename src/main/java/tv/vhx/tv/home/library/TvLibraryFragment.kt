/*
 * Library tab showing the activity-scoped my-list items, with a title that switches to an
 * empty-list message when the list has none.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import tv.vhx.R
import tv.vhx.tv.home.ItemsPageFragment

class TvLibraryFragment : ItemsPageFragment() {

    private val viewModel: TvLibraryViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The initial empty list fires at once, so the empty-list title shows until a refresh
        // publishes items.
        viewModel.libraryItems.observe(this) {
            title = getString(if (it.isEmpty()) R.string.tv_library_empty else R.string.lists_my_list_tab)
            showItems(it)
        }
    }

    /** The list may have changed meanwhile. */
    fun onReturn() = viewModel.refresh()
}
