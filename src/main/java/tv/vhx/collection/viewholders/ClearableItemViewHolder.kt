package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row that can drop what it shows when it is recycled. */
abstract class ClearableItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Called on recycling; the row must then show nothing of its last item.
     */
    abstract fun clear()
}
