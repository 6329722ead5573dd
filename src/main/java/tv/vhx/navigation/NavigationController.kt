/*
 * Declares how screens ask their hosting activity to navigate. navigateTo turns a NavigationTarget
 * into one of the abstract calls.
 */
package tv.vhx.navigation

import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single

/** Implemented by the activities that host the app's screens. */
interface NavigationController {

    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null)

    fun navigateToAsyncIntent(asyncIntent: Single<Intent>)

    fun showDialog(dialog: DialogFragment)

    fun startActivity(intent: Intent)

    /**
     * A ToFragment target builds its fragment only here, at navigation time, and passes its tag
     * along. Nowhere does nothing.
     */
    fun navigateTo(target: NavigationTarget) {
        when (target) {
            is NavigationTarget.ToFragment -> navigateToFragment(target.create(), target.tag)
            is NavigationTarget.ToIntent -> startActivity(target.intent)
            NavigationTarget.Nowhere -> Unit
        }
    }
}
