package tv.vhx.util.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import tv.vhx.R

/** Colours of the current theme. */
object ThemeManager {

    /** The theme's status bar colour (android:statusBarColor). */
    fun getStatusBarColor(context: Context): Int = themeColor(context, android.R.attr.statusBarColor)

    /** The theme's screen background colour (appBackground). */
    fun getAppBackgroundColor(context: Context): Int = themeColor(context, R.attr.appBackground)

    /** Whether the status bar colour is light, so its icons should be dark. */
    fun isDefaultStatusBarColorLight(context: Context): Boolean =
        ColorUtils.calculateLuminance(getStatusBarColor(context)) > 0.5

    private fun themeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
