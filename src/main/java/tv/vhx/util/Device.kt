/*
 * Describes the device from the application context: whether it is a TV, whether it is a phone,
 * tablet or TV, and the action-bar height in pixels.
 */
package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context get() = VHXApplication.context

    val isTv: Boolean
        get() {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // Either the TV UI mode or the leanback system feature is enough to count as a TV.
            return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }

    /** An Amazon device that is not a TV. */
    val isFireTablet: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true) && !isTv

    val type: Type
        get() = when {
            isTv -> Type.TV
            // Example: a smallest width of 600 dp or more is a tablet; a 599 dp phone is still a
            // phone in landscape, because smallest width does not change with orientation.
            context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }

    /** The theme's action bar height in pixels (0 when the theme has none). */
    fun getActionBarHeight(): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }
}
