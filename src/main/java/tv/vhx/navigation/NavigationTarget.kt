package tv.vhx.navigation

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Where a navigation request leads: a fragment to show (created when the navigation happens), an
 * intent to start, or nowhere.
 */
sealed class NavigationTarget {
    /**
     * create runs on every navigation, giving a new fragment each time.
     */
    class ToFragment(val tag: String? = null, val create: () -> Fragment) : NavigationTarget()
    class ToIntent(val intent: Intent) : NavigationTarget()
    object Nowhere : NavigationTarget()
}
