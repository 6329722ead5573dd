/*
 * Holds process-wide objects (application context, resources, Preferences) that onCreate fills in,
 * and offers companion helpers for strings, colors, toasts, sign-out, activity restart and the
 * store listing. The three lateinit fields are set only in onCreate, so any helper that reads them
 * must run after the Application is created; an earlier call throws
 * UninitializedPropertyAccessException. Other classes read stored settings and post UI work
 * through this companion instead of holding a Context of their own.
 */
package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.Branded

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        res = resources
        preferences = Preferences(this)
    }

    companion object {
        lateinit var context: Context
            private set
        lateinit var res: Resources
            private set
        lateinit var preferences: Preferences
            private set

        /**
         * Created on first use and bound to the main looper, so work posted from background
         * threads runs on the UI thread; AccessApiClient.publish relies on this.
         */
        val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        /** Holds the video player currently on screen, if any. */
        val player = VideoPlayerHolder()

        /** The site API client (the same instance BrandInteractor hands out). */
        val apiClient: VimeoOTTApiClient
            get() = BrandInteractor.getSiteApiClient()

        /**
         * Reads the app's own package info; versionName can be null, hence the nullable type.
         */
        val version: String?
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        val isUsingQaServer: Boolean
            get() = preferences.qaServerEnabled

        /**
         * Resolved through the application Resources captured in onCreate, not an activity's.
         */
        fun getString(@StringRes id: Int): String = res.getString(id)

        fun getString(@StringRes id: Int, vararg formatArgs: Any): String = res.getString(id, *formatArgs)

        fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

        /** Forgets the signed-in user; the device id and the first-launch flag stay. */
        fun signOut() {
            // Only local stored data changes: no request is made, and the player held in [player]
            // is left as it is.
            preferences.clearUserData()
        }

        /** Starts the same activity again on a fresh task and finishes the old one. */
        fun restart(activity: Activity) {
            val intent = Intent(activity, activity.javaClass)
            // CLEAR_TASK together with NEW_TASK empties the current task, so the new instance
            // starts with no back stack behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }

        fun showToast(@StringRes message: Int) {
            // Uses the application context, so it can be called without an activity at hand.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun openAppPageOnAppStore() {
            val packageName = Branded.storePackageName
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no installed app handles the market scheme, the same listing opens as a web
                // page; an ActivityNotFoundException here is not caught.
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(webIntent)
            }
        }
    }
}
