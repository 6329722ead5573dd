/*
 * Shows item lists and opens their details. ItemListScreen wraps a fragment_item_list view and
 * switches it between a message and a RecyclerView of titles. ItemListFragment creates one screen
 * per view and runs at most one load at a time: it subscribes on an io thread and delivers results
 * on the main thread. openItemDetails sends a clicked Collection or OttVideo to its details
 * fragment through the activity's NavigationController, using the item id as the fragment tag.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.video.VideoDetailsFragment

/** Layout fragment_item_list: item titles, or a message while loading, on error or when empty. */
class ItemListScreen(view: View, onClick: (Item) -> Unit) {

    private val title: TextView = view.findViewById(R.id.list_title)
    private val message: TextView = view.findViewById(R.id.list_message)
    private val list: RecyclerView = view.findViewById(R.id.item_list)
    /**
     * The adapter reads this field on each bind, so showItems replaces it before notifying.
     */
    private var items = emptyList<Item>()

    init {
        list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Each row is the platform simple_list_item_1 layout, whose root is a TextView;
            // onBindViewHolder depends on that for its cast.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                (holder.itemView as TextView).text = item.title
                // The listener is set again on every bind, so a recycled row opens the item it now
                // shows.
                holder.itemView.setOnClickListener { onClick(item) }
            }

            override fun getItemCount() = items.size
        }
    }

    fun setTitle(text: String?) {
        title.text = text
        // The title is hidden for null or empty text.
        title.isVisible = !text.isNullOrEmpty()
    }

    fun showLoading() = showMessage(R.string.general_loading_text)

    fun showError() = showMessage(R.string.general_errors_generic_check_connection_error)

    fun showItems(items: List<Item>) {
        this.items = items
        list.adapter?.notifyDataSetChanged()
        // 0 tells showMessage to show the list. An empty result shows the no-items message instead
        // of a blank list.
        showMessage(if (items.isEmpty()) R.string.general_no_items_text else 0)
    }

    /** Shows message [text], or the list when it is 0. */
    private fun showMessage(text: Int) {
        // For 0, setText is skipped, so the old text stays in the view, hidden.
        if (text != 0) message.setText(text)
        message.isVisible = text != 0
        list.isVisible = text == 0
    }
}

/** A screen of one item list (in [layout]); [load] fills it, a click opens the item's details. */
abstract class ItemListFragment(private val layout: Int = R.layout.fragment_item_list) : BaseFragment() {

    /**
     * Non-null only from onViewCreated until onDestroyView.
     */
    protected var screen: ItemListScreen? = null
    private var loading: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A subclass that overrides onViewCreated must call super before load; otherwise load
        // finds no screen and does nothing.
        screen = ItemListScreen(view, ::onItemClick)
    }

    /**
     * Open so subclasses can handle clicks in their own way.
     */
    protected open fun onItemClick(item: Item) = openItemDetails(item)

    override fun onDestroyView() {
        // Disposing stops a pending result from reaching a screen whose views are gone.
        loading?.dispose()
        screen = null
        super.onDestroyView()
    }

    /** Shows loading, then the items of [request] or the error; replaces a load in progress. */
    protected fun load(request: Single<out List<Item>>) {
        // Before the view exists or after it is destroyed, the request is not subscribed at all.
        val screen = screen ?: return
        screen.showLoading()
        // Disposing the earlier load first means only the newest request can update the screen.
        loading?.dispose()
        // The callbacks use the local screen captured above, not the field.
        loading = request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ screen.showItems(it) }, { screen.showError() })
    }
}

/** Opens the details screen of a collection or a video; other items have none. */
fun Fragment.openItemDetails(item: Item) {
    // Nothing happens when the activity is not a NavigationController. Items that are neither
    // Collection nor OttVideo are ignored.
    val navigation = activity as? NavigationController ?: return
    when (item) {
        is Collection -> navigation.navigateToFragment(CollectionDetailsFragment.newInstance(item.id), item.id.toString())
        is OttVideo -> navigation.navigateToFragment(VideoDetailsFragment.newInstance(item.id, null, null), item.id.toString())
    }
}
