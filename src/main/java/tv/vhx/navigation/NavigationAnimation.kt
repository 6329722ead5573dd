package tv.vhx.navigation

import tv.vhx.R

/** Animation sets for fragment navigation, in (enter, exit, popEnter, popExit) order. */
enum class NavigationAnimation(private val resources: IntArray) {
    Fade(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out));

    fun getAnimationResources(): IntArray = resources.copyOf()
}
