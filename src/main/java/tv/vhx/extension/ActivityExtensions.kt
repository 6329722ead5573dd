package tv.vhx.extension

import android.app.Activity
import tv.vhx.R
import tv.vhx.VHXApplication

/** Switches to the light theme when the user chose it; otherwise the manifest theme stays. Call before setContentView. */
fun Activity.applyTheme() {
    // setTheme only affects views inflated afterwards, so it must run before setContentView.
    if (VHXApplication.preferences.useLightTheme) {
        setTheme(R.style.Theme_Vhx_Light)
    }
}
