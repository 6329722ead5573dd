package tv.vhx.browse

import android.os.Bundle
import android.view.View
import tv.vhx.home.ItemListFragment
import tv.vhx.interactors.brand.BrandInteractor

/** The browse tab: the site's home rows. Nothing loads before [onFirstDisplay]. */
class BrowseFragment : ItemListFragment() {

    private var canBrowse = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Catches up an onFirstDisplay call made before the view existed, and reloads after a view
        // is re-created.
        if (canBrowse) onFirstDisplay()
    }

    /** Loads the rows (now, or when the view exists); called once the user may browse. */
    fun onFirstDisplay() {
        // Set before loading so a later view creation loads again.
        canBrowse = true
        load(BrandInteractor.getSiteApiClient().browse())
    }
}
