/*
 * Robolectric checks of subscription wording: both the sign-up and subscribe settings entries
 * offer the free trial, and the manage-subscription fragment's message and button visibility
 * depend on the stored subscription source.
 */
package tv.vhx.ui.subscription

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.UserSubscriptionInfo
import tv.vhx.VHXApplication
import tv.vhx.tv.home.settings.Settings

@RunWith(RobolectricTestRunner::class)
class SubscriptionLabelsTest {

    @Test
    fun paidBrandWithTrialOffersTheTrial() {
        assertEquals("Start free trial", Settings.SignUp.title)
        assertEquals("Start free trial", Settings.Subscribe.title)
    }

    @Test
    fun manageSubscriptionNamesThePlatformsStore() {
        // Stores the source first and then builds a new activity with a new fragment, so each case
        // starts fresh; answers the message text followed by whether the manage button is visible.
        fun shown(source: String): String {
            VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(source)
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ManageSubscriptionFragment()).commitNow()
            val button = activity.findViewById<View>(R.id.manage_subscription_button).visibility == View.VISIBLE
            return "${activity.findViewById<TextView>(R.id.manage_subscription_message).text} $button"
        }
        val web = VHXApplication.getString(R.string.settings_manage_subscription_web_message_text)
        val store = { name: String -> VHXApplication.getString(R.string.settings_manage_subscription_platforms_message_text, name) }
        // tvos names Apple and hides the button, and android-tv names Google Play and shows it;
        // api and xbox both get the web message, with the button only for api.
        assertEquals("${store("Apple")} false", shown("tvos"))
        assertEquals("${store("Google Play")} true", shown("android-tv"))
        assertEquals("$web true", shown("api"))
        assertEquals("$web false", shown("xbox"))
    }
}
