package tv.vhx.navigation

import tv.vhx.R

/** Animation sets for fragment navigation: (enter, exit, popEnter, popExit). */
enum class NavigationAnimation(private val resources: IntArray) {
    Fade(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out));

    /**
     * Returns a copy, so callers can't change the shared array.
     */
    fun getAnimationResources() = resources.copyOf()
}
