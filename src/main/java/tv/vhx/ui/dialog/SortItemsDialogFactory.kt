package tv.vhx.ui.dialog

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import tv.vhx.R

object SortItemsDialogFactory {

    /** An order of the item list; [param] is the API's sort value (null = the site's order). */
    enum class Ordering(val param: String?, @StringRes val label: Int) {
        Default(null, R.string.sort_items_default),
        Alphabetical("alphabetical", R.string.sort_items_alphabetical),
        Newest("newest", R.string.sort_items_newest),
        Oldest("oldest", R.string.sort_items_oldest)
    }

    fun create(context: Context, current: Ordering, onSelected: (Ordering) -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.sort_items_title)
            .setSingleChoiceItems(Ordering.values().map { context.getString(it.label) }.toTypedArray(), current.ordinal) { dialog, which ->
                onSelected(Ordering.values()[which])
                dialog.dismiss()
            }
            .create()
}
