package tv.vhx.extension

import android.content.res.Configuration
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.annotation.IdRes
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A view of this fragment's layout, looked up on first use after each view creation (null while
 * the fragment has no view).
 */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): Lazy<T?> = object : Lazy<T?> {
    // root is the view the cached lookup belongs to. A new view after recreation, or a null view,
    // forces a fresh lookup, so views from a destroyed layout are not returned.
    private var root: View? = null
    private var found: T? = null

    override val value: T?
        get() {
            val current = view
            // Identity comparison: the same view object reuses the cached result.
            if (current !== root) {
                root = current
                found = current?.findViewById(id)
            }
            return found
        }

    // Turns false again once a read finds no view.
    override fun isInitialized(): Boolean = root != null
}

/** Pops the back stack unless the state is already saved (then a pop would throw), in which case nothing happens. */
fun FragmentManager.popBackStackAllowingStateLoss() {
    if (!isStateSaved) popBackStack()
}

/** "v<version>" and, when signed in, the user's email on a second, smaller line. */
fun Fragment.profileVersionAndEmailSpannable(): CharSequence = buildSpannedString {
    // A null version gives just "v".
    append("v").append(VHXApplication.version.orEmpty())
    val email = VHXApplication.preferences.userEmail
    if (!email.isNullOrBlank()) {
        append("\n")
        // 0.8f draws the email at 80% of the surrounding text size.
        inSpans(RelativeSizeSpan(0.8f)) { append(email) }
    }
}

/** Gives [list] wider side padding in landscape and on tablets. */
fun updateListPadding(list: RecyclerView?, config: Configuration) {
    list ?: return
    // Either landscape or a smallest width of at least 600dp picks the wide padding.
    val wide = config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.smallestScreenWidthDp >= 600
    val padding = VHXApplication.res.getDimensionPixelSize(
        if (wide) R.dimen.list_horizontal_padding_wide else R.dimen.list_horizontal_padding
    )
    // Only the side padding changes. Top and bottom are kept.
    list.setPadding(padding, list.paddingTop, padding, list.paddingBottom)
}
