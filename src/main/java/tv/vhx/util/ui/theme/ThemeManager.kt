/*
 * Reads colours from the context's current theme by resolving theme attributes; the
 * light-status-bar check treats a luminance above 0.5 as light.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import tv.vhx.R

/** Colours of the current theme. */
object ThemeManager {

    fun getStatusBarColor(context: Context) = themeColor(context, android.R.attr.statusBarColor)

    fun getAppBackgroundColor(context: Context) = themeColor(context, R.attr.appBackground)

    fun isDefaultStatusBarColorLight(context: Context) = ColorUtils.calculateLuminance(getStatusBarColor(context)) > 0.5

    /**
     * Resolving with references followed means the returned data is the final colour, not the id
     * of another attribute.
     */
    private fun themeColor(context: Context, attr: Int) = TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.data
}
