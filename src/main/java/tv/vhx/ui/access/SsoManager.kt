package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import tv.vhx.util.Branded

/** Single sign-on through the brand's site, opened in the browser. */
object SsoManager {

    /** Request code of the sign-out page (HomeActivity starts it for a result). */
    const val SIGN_OUT_REQUEST_CODE = 550

    /** Where the site sends the browser back to the app. */
    val redirectUrl: String
        get() = "${Branded.storePackageName}://sso"

    /** Opens the site's sign-out page, which ends the single-sign-on session, then returns to the app. */
    fun signOutIntent(activity: Activity): Intent? {
        val uri = Uri.parse("https://${Branded.siteDomain}/logout")
            .buildUpon()
            .appendQueryParameter("redirect_uri", redirectUrl)
            .build()
        return Intent(Intent.ACTION_VIEW, uri).takeIf { it.resolveActivity(activity.packageManager) != null }
    }

    /** Once the sign-out page is done, the app signs out too. */
    fun onActivityResult(requestCode: Int, onSignOut: () -> Unit) {
        if (requestCode == SIGN_OUT_REQUEST_CODE) onSignOut()
    }
}
