package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.Branded
import tv.vhx.video.VideoDetailsFragment

/**
 * Where a call-to-action leads from [screen]: the access gates, the brand's website for what the
 * app cannot sell, or the video screen for the playback actions.
 */
class CallToActionRouter(val screen: Screen) {

    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        CallToAction.Authenticate -> NavigationTarget.ToFragment(AuthGateFragment::class.java.name) {
            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
        }
        CallToAction.Subscribe -> NavigationTarget.ToFragment(SubscriptionGateFragment::class.java.name) {
            SubscriptionGateFragment()
        }
        is CallToAction.Purchase -> NavigationTarget.ToFragment(TvodGateFragment::class.java.name) {
            TvodGateFragment.newInstance(callToAction.product.id)
        }
        CallToAction.HowToWatch, CallToAction.HowToUpgrade ->
            NavigationTarget.ToIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://${Branded.siteDomain}")))
        CallToAction.PreOrdered -> NavigationTarget.Nowhere
        is CallToAction.ResumeWatching -> videoScreen(callToAction.itemContext)
        is CallToAction.StartOver -> videoScreen(callToAction.itemContext)
        is CallToAction.StartWatching -> videoScreen(callToAction.itemContext)
        is CallToAction.WatchLive -> videoScreen(callToAction.itemContext)
        is CallToAction.SetReminder -> videoScreen(callToAction.itemContext)
    }

    /** The video screen of a video item; other items have none. */
    private fun videoScreen(itemContext: ItemContext<*>): NavigationTarget {
        val video = itemContext.item as? OttVideo ?: return NavigationTarget.Nowhere
        return NavigationTarget.ToFragment(video.id.toString()) {
            VideoDetailsFragment.newInstance(video.id, itemContext.parent, null)
        }
    }
}
