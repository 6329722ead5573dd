/*
 * Shows a subscription-management screen whose button and message depend on where the user's saved
 * subscription came from. onViewCreated reads the stored subscription info, decides which store or
 * site page the button opens or whether to hide it, then sets the message from the platform's
 * account name and reports a screen view. Two private extensions do the per-view work: one
 * attaches a debounced click that launches a view intent, the other picks between a generic web
 * message and a formatted per-platform message.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.util.Branded
import tv.vhx.util.Device

class ManageSubscriptionFragment: Fragment() {

    /**
     * Both bindings are nullable, so every use below goes through a safe call and is skipped when
     * the view is absent.
     */
    private val manageSubscriptionButton by lazyBind<View>(R.id.manage_subscription_button)
    private val manageSubscriptionMessage by lazyBind<TextView>(R.id.manage_subscription_message)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userSubscriptionInfo = VHXApplication.preferences.userSubscriptionInfo
        // Resolved from the same source string as the when below; a null result yields a null
        // account name, which the message step treats like web.
        val subscriptionPlatform = SubscriptionPlatform.fromPlatform(userSubscriptionInfo?.subscriptionSource)

        // A null source, meaning no saved info, shares the web branch, so the button opens the
        // brand site.
        when (userSubscriptionInfo?.subscriptionSource) {
            null,
            SubscriptionPlatform.WEB.platform,
            SubscriptionPlatform.API.platform -> {
                manageSubscriptionButton?.setupClickToOpen(SITE_DOMAIN_URI)
            }
            SubscriptionPlatform.ANDROID.platform,
            SubscriptionPlatform.ANDROID_TV.platform -> {
                // On a Fire tablet the Google Play page is not offered; INVISIBLE hides the button
                // but keeps its layout space.
                val shouldDisplayButton = !Device.isFireTablet
                if (shouldDisplayButton) {
                    manageSubscriptionButton?.setupClickToOpen(GOOGLE_PLAY_SUBS_URI)
                } else {
                    if (!shouldDisplayButton) {
                        manageSubscriptionButton?.visibility = View.INVISIBLE
                    }
                }
            }
            SubscriptionPlatform.FIRE_TABLET.platform,
            SubscriptionPlatform.FIRE_TV.platform -> {
                // The reverse of the Android case: the Amazon page is linked only on a Fire
                // tablet, and the button is hidden on any other device.
                val shouldDisplayButton = Device.isFireTablet
                if (shouldDisplayButton) {
                    manageSubscriptionButton?.setupClickToOpen(AMAZON_STORE_SUBS_URI)
                } else {
                    if (!shouldDisplayButton) {
                        manageSubscriptionButton?.visibility = View.INVISIBLE
                    }
                }
            }
            else -> {
                // Any unrecognized source hides the button, but the message below is still set.
                manageSubscriptionButton?.visibility = View.INVISIBLE
            }
        }

        manageSubscriptionMessage?.setupTextForPlatform(subscriptionPlatform?.accountName)

        AnalyticsClient.sendScreenEvent(Screen.SETTINGS_MANAGE_SUBSCRIPTION)
    }

    /**
     * Null, web and API account names share the generic web text; any other name is substituted
     * into the platform template with String.format.
     */
    private fun TextView.setupTextForPlatform(accountName: String?): Unit {
        text = when (accountName) {
            null,
            SubscriptionPlatform.WEB.accountName,
            SubscriptionPlatform.API.accountName -> {
                getString(R.string.settings_manage_subscription_web_message_text)
            }
            else -> {
                String.format(getString(R.string.settings_manage_subscription_platforms_message_text), accountName)
            }
        }
    }

    // Opens the given URI on click, ignoring repeated clicks within one second
    private fun View.setupClickToOpen(uri: String) {
        onClick(TimeUnit.SECONDS.toMillis(1)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)
            context?.startActivity(intent)
        }
    }

    companion object {
        /**
         * Built from Branded.siteDomain when the companion initializes, so it cannot be const like
         * the other two.
         */
        val SITE_DOMAIN_URI: String = "https://${Branded.siteDomain}"
        const val GOOGLE_PLAY_SUBS_URI: String = "https://play.google.com/store/account/subscriptions"
        const val AMAZON_STORE_SUBS_URI: String = "http://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"
    }

}
