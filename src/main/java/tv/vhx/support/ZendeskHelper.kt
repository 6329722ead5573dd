package tv.vhx.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import tv.vhx.util.Branded

/**
 * Stands in for the help-center SDK, which this build cannot include: instead of the SDK's help
 * center screen, the brand's help page ([Branded.helpCenterUrl]) opens in the browser.
 */
object ZendeskHelper
{
    fun openZendeskActivity(context: Context)
    {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Branded.helpCenterUrl))
        if (context !is Activity)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
