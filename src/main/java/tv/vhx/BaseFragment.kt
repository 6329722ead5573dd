package tv.vhx

import androidx.fragment.app.Fragment

/** Base of the phone app's tab screens. */
abstract class BaseFragment : Fragment() {

    /** Returns true when the fragment handled the back press itself. */
    open fun onBackPressed(): Boolean = false

    /** Called when the height of the tab bar (and the cast mini controller above it) changes. */
    open fun onTabBarHeightChanged() {}
}
