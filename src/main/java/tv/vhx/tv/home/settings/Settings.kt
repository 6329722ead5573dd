/*
 * Describes the TV settings menu as a Serializable tree of entries, each with a string resource
 * resolved to a title when read. Groups compute their child entries from the current app and user
 * state each time they are read. Option entries carry a Preference whose value the card presenter
 * shows. The other entries are plain actions for the screen to handle.
 */
package tv.vhx.tv.home.settings

import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.signUpLabel
import tv.vhx.extension.subscribeLabel
import tv.vhx.util.Branded

/** A [Group]'s options are worked out when read, so it travels in arguments without them. */
sealed class Settings(private val titleRes: Int) : Serializable {

    /**
     * Resolved on every read, so it follows the current locale.
     */
    val title: String get() = VHXApplication.getString(titleRes)

    /**
     * A settings entry that opens a further list of entries.
     */
    abstract class Group(titleRes: Int) : Settings(titleRes) {
        abstract val options: List<Settings>
    }

    /**
     * The two subclasses differ only in the signed-in flag that shapes the main list.
     */
    sealed class Main(private val signedIn: Boolean) : Group(R.string.tv_settings_title) {
        class SignedIn : Main(true)
        class SignedOut : Main(false)

        /**
         * Example: a signed-in subscriber of a paid brand with no unsent receipt gets
         * ManageAccount, ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal and Logout. A
         * signed-out user of the same brand, with the restore button on and sign-up allowed, gets
         * RestorePurchase, SignUp, Login, then the same common entries without Logout.
         */
        override val options: List<Settings>
            get() = purchaseOptions(signedIn) +
                (if (signedIn) listOf(ManageAccount) else listOfNotNull(SignUp.takeUnless { Branded.disableSignUp }, Login)) +
                listOf(ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal) + listOfNotNull(Logout.takeIf { signedIn })
    }

    /**
     * Its entries are rebuilt on every read.
     */
    data object ManageAccount : Group(R.string.tv_settings_manage_account) {
        override val options get() = listOf(ManageDevices, DeleteAccount)
    }

    /**
     * Each entry wraps one of the QA preferences.
     */
    data object QA : Group(R.string.tv_settings_qa) {
        override val options
            get() = listOf(
                QaOption(R.string.tv_settings_qa_force_parental_gate, Preference.forceParentalGate),
                QaOption(R.string.tv_settings_qa_force_white_ctas, Preference.forceCTAsWhiteBackground),
                QaOption(R.string.tv_settings_qa_server, Preference.apiServer),
            )
    }

    /**
     * An entry backed by a Preference, whose current value the presenter appends to the title.
     */
    sealed class Option(titleRes: Int, val preference: Preference) : Settings(titleRes)

    data object ContinuousPlayback : Option(R.string.tv_settings_continuous_playback, Preference.continuousPlayback)
    data object LoopVideos : Option(R.string.tv_settings_loop_videos, Preference.loopVideos)
    /**
     * A class rather than an object, because each QA entry has its own title and preference.
     */
    class QaOption(titleRes: Int, preference: Preference) : Option(titleRes, preference)

    data object CompleteRegistration : Settings(R.string.subscription_resume_registration_button)
    data object PendingPurchase : Settings(R.string.subscription_tvod_purchase_pending_button)
    /**
     * The label resource comes from Branded.
     */
    data object Subscribe : Settings(Branded.subscribeLabel)
    data object RenewSubscription : Settings(R.string.tv_settings_renew_subscription)
    /**
     * The label resource comes from Branded.
     */
    data object SignUp : Settings(Branded.signUpLabel)
    data object Login : Settings(R.string.tv_settings_log_in)
    data object Logout : Settings(R.string.tv_settings_log_out)
    data object ManageDevices : Settings(R.string.tv_settings_manage_devices)
    data object DeleteAccount : Settings(R.string.tv_settings_delete_account)
    data object ManageSubscription : Settings(R.string.settings_manage_subscription_button_text)
    data object Support : Settings(R.string.tv_settings_support)
    data object Diagnostics : Settings(R.string.tv_settings_diagnostics)
    data object Legal : Settings(R.string.tv_settings_legal)
    data object RestorePurchase : Settings(R.string.tv_settings_restore_purchase)

    companion object {
        /** An unlinked store receipt first; else a paid brand offers a signed-in non-subscriber to subscribe, and restoring. */
        private fun purchaseOptions(signedIn: Boolean): List<Settings> {
            // The stored receipt decides the first case, whatever the sign-in state.
            val receipt = VHXApplication.preferences.unsentReceiptData
            return when {
                // Only one purchase entry appears while a receipt is pending or waiting for
                // registration.
                receipt != null -> listOf(if (receipt.isPending) PendingPurchase else CompleteRegistration)
                // Free brands, and signed-in subscribers, get no purchase entries.
                Branded.isFree || (signedIn && UserController.isSubscriber) -> emptyList()
                else -> listOfNotNull(
                    (if (UserController.neverSubscribed) Subscribe else RenewSubscription).takeIf { signedIn },
                    RestorePurchase.takeIf { Branded.hasRestoreButton },
                )
            }
        }
    }
}
