package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import tv.vhx.util.Branded

/** Single sign-on through the brand's site, in the browser. */
object SsoManager {

    const val SIGN_OUT_REQUEST_CODE = 550

    val redirectUrl: String get() = "${Branded.storePackageName}://sso"

    /** The site's sign-out page: it ends the single-sign-on session and returns to the app. */
    fun signOutIntent(activity: Activity): Intent? {
        val uri = Uri.parse("https://${Branded.siteDomain}/logout").buildUpon().appendQueryParameter("redirect_uri", redirectUrl).build()
        return Intent(Intent.ACTION_VIEW, uri).takeIf { it.resolveActivity(activity.packageManager) != null }
    }

    fun onActivityResult(requestCode: Int, onSignOut: () -> Unit) {
        if (requestCode == SIGN_OUT_REQUEST_CODE) onSignOut()
    }
}
