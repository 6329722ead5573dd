package tv.vhx.video.metadata

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.home.ItemListFragment
import tv.vhx.interactors.brand.BrandInteractor

/** Overlay of the site's items matching a cast/crew member or tag; new arguments show another one. */
class MetadataSearchFragment : ItemListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setArguments also loads, but newInstance sets the arguments before a view exists; this
        // runs the load once there is one.
        load()
    }

    /**
     * New arguments switch a shown overlay to another name without creating a new fragment.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        load()
    }

    /** The overlay closes so the opened details (drawn below it) show. */
    override fun onItemClick(item: Item) {
        // The removal is queued before the click is handed on.
        parentFragmentManager.beginTransaction().remove(this).commit()
        super.onItemClick(item)
    }

    private fun load() {
        // Without a name there is nothing to search, and the list is left as it is.
        val name = arguments?.getString(NAME) ?: return
        screen?.setTitle(name)
        load(BrandInteractor.getSiteApiClient().search(name))
    }

    companion object {
        private const val NAME = "metadataName"

        fun newInstance(metadata: SearchableMetadata) = MetadataSearchFragment().apply { arguments = bundleOf(NAME to metadata.name) }
    }
}
