package tv.vhx.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.video.VideoDetailsFragment

/** A plain list of item titles; a click hands the item to [onClick]. */
class ItemListAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ItemListAdapter.Holder>() {

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    var items: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.title.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}

/** Opens the details screen of a collection or a video; other items have no screen. */
fun Fragment.openItemDetails(item: Item) {
    val navigation = activity as? NavigationController ?: return
    when (item) {
        is Collection -> navigation.navigateToFragment(CollectionDetailsFragment.newInstance(item.id), item.id.toString())
        is OttVideo -> navigation.navigateToFragment(VideoDetailsFragment.newInstance(item.id, null, null), item.id.toString())
    }
}
