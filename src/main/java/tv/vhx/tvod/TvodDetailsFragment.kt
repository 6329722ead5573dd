/*
 * TVOD details screen. It loads the collection named in its arguments and hands its title and
 * description to DetailsScreen, with no subtitle.
 */
package tv.vhx.tvod

import androidx.core.os.bundleOf
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.DetailsScreen

/** Details of a collection sold on its own (TVOD). */
class TvodDetailsFragment : DetailsScreen() {

    /**
     * The null second entry leaves the subtitle view hidden.
     */
    override fun details() = BrandInteractor.getSiteApiClient().collection(requireArguments().getLong(ID)).get()
        .map { listOf(it.title, null, it.description) }

    companion object {
        private const val ID = "collectionId"

        fun newInstance(collectionId: Long) = TvodDetailsFragment().apply { arguments = bundleOf(ID to collectionId) }
    }
}
