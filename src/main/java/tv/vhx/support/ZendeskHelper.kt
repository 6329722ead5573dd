package tv.vhx.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import tv.vhx.util.Branded

/** Stands in for the help-center SDK (not available here): opens the brand's help page in the browser. */
object ZendeskHelper {
    /**
     * Opens the brand's help-center URL in whatever app handles it.
     */
    fun openZendeskActivity(context: Context) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Branded.helpCenterUrl)))
}
