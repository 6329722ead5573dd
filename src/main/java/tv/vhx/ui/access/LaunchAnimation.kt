package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction
import tv.vhx.R

/** How a gate comes in (and goes out): enter, exit, pop-enter and pop-exit animations. */
enum class LaunchAnimation(val animationArray: IntArray) {
    FADE(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out));

    fun applyToTransaction(transaction: FragmentTransaction) {
        val (enter, exit, popEnter, popExit) = animationArray
        transaction.setCustomAnimations(enter, exit, popEnter, popExit)
    }
}
