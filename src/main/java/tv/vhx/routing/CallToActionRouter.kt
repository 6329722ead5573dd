/*
 * Maps each call-to-action to a NavigationTarget. Sign-in, subscribe and purchase open gate
 * fragments keyed by their class name. The how-to actions open the brand's site through a view
 * intent, and pre-ordered leads nowhere. The watch, start-over, live and reminder actions open the
 * video details screen for the item in their context. Fragment targets carry a lambda that builds
 * the fragment.
 */
package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.NavigationTarget.ToFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.Branded
import tv.vhx.video.VideoDetailsFragment

/** Where a call-to-action pressed on [screen] leads: an access gate, the brand's website, or the video screen. */
class CallToActionRouter(val screen: Screen) {

    /**
     * The when is an expression, so it must cover every CallToAction, and a new action has to be
     * routed here.
     */
    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        // Gates are keyed by class name, so two purchase targets for different products share a
        // key and differ only in the product id their lambda passes.
        CallToAction.Authenticate -> ToFragment(AuthGateFragment::class.java.name) {
            AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
        }
        CallToAction.Subscribe -> ToFragment(SubscriptionGateFragment::class.java.name) { SubscriptionGateFragment() }
        is CallToAction.Purchase -> ToFragment(TvodGateFragment::class.java.name) { TvodGateFragment.newInstance(callToAction.product.id) }
        CallToAction.HowToWatch, CallToAction.HowToUpgrade ->
            NavigationTarget.ToIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://${Branded.siteDomain}")))
        CallToAction.PreOrdered -> NavigationTarget.Nowhere
        is CallToAction.ResumeWatching -> video(callToAction.itemContext)
        is CallToAction.StartOver -> video(callToAction.itemContext)
        is CallToAction.StartWatching -> video(callToAction.itemContext)
        is CallToAction.WatchLive -> video(callToAction.itemContext)
        is CallToAction.SetReminder -> video(callToAction.itemContext)
    }

    /**
     * Only an OttVideo item opens the details screen, and any other item gives Nowhere. The video
     * id is the key, so targets for different videos stay apart. The third argument of newInstance
     * is passed as null.
     */
    private fun video(context: ItemContext<*>) = (context.item as? OttVideo)?.let {
        ToFragment(it.id.toString()) { VideoDetailsFragment.newInstance(it.id, context.parent, null) }
    } ?: NavigationTarget.Nowhere
}
