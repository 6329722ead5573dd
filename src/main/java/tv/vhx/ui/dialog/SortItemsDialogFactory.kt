package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import android.app.AlertDialog
import tv.vhx.R

/** The dialog choosing the order of a collection's items. */
object SortItemsDialogFactory {

    /** An order of the item list; [param] is the API's sort value (null = the site's order). */
    enum class Ordering(val param: String?, @StringRes val label: Int) {
        Default(null, R.string.sort_items_default),
        Alphabetical("alphabetical", R.string.sort_items_alphabetical),
        Newest("newest", R.string.sort_items_newest),
        Oldest("oldest", R.string.sort_items_oldest)
    }

    /** Lists the orderings with [current] checked; picking one calls [onSelected] and closes the dialog. */
    fun create(context: Context, current: Ordering, onSelected: (Ordering) -> Unit): AlertDialog {
        val orderings = Ordering.values()
        return AlertDialog.Builder(context)
            .setTitle(R.string.sort_items_title)
            .setSingleChoiceItems(orderings.map { context.getString(it.label) }.toTypedArray(), current.ordinal) { dialog, which ->
                onSelected(orderings[which])
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
