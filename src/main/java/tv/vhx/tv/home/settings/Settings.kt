package tv.vhx.tv.home.settings

import androidx.annotation.StringRes
import java.io.Serializable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.signUpLabel
import tv.vhx.extension.subscribeLabel
import tv.vhx.util.Branded

/**
 * The entries of the TV settings grid. A [Group] opens a grid of its own; its options are worked
 * out when read, so a group travels in fragment arguments without them.
 */
sealed class Settings(@StringRes private val titleRes: Int) : Serializable {

    val title: String
        get() = VHXApplication.getString(titleRes)

    abstract class Group(@StringRes titleRes: Int) : Settings(titleRes) {
        abstract val options: List<Settings>
    }

    /** The top-level list: what it offers depends on the login state and the user's purchases. */
    sealed class Main : Group(R.string.tv_settings_title) {
        class SignedIn : Main() {
            override val options: List<Settings>
                get() = purchaseOptions(signedIn = true) +
                    listOf(ManageAccount, ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal, Logout)
        }

        class SignedOut : Main() {
            override val options: List<Settings>
                get() = purchaseOptions(signedIn = false) +
                    listOfNotNull(SignUp.takeUnless { Branded.disableSignUp }, Login) +
                    listOf(ContinuousPlayback, LoopVideos, Support, Diagnostics, Legal)
        }
    }

    data object ManageAccount : Group(R.string.tv_settings_manage_account) {
        override val options: List<Settings> get() = listOf(ManageDevices, DeleteAccount)
    }

    data object QA : Group(R.string.tv_settings_qa) {
        override val options: List<Settings>
            get() = listOf(
                QaOption(R.string.tv_settings_qa_force_parental_gate, Preference.forceParentalGate),
                QaOption(R.string.tv_settings_qa_force_white_ctas, Preference.forceCTAsWhiteBackground),
                QaOption(R.string.tv_settings_qa_server, Preference.apiServer),
            )
    }

    /** An entry that shows and changes a stored [preference]. */
    sealed class Option(@StringRes titleRes: Int, val preference: Preference) : Settings(titleRes)

    data object ContinuousPlayback : Option(R.string.tv_settings_continuous_playback, Preference.continuousPlayback)
    data object LoopVideos : Option(R.string.tv_settings_loop_videos, Preference.loopVideos)
    class QaOption(@StringRes titleRes: Int, preference: Preference) : Option(titleRes, preference)

    data object CompleteRegistration : Settings(R.string.subscription_resume_registration_button)
    data object PendingPurchase : Settings(R.string.subscription_tvod_purchase_pending_button)
    data object Subscribe : Settings(Branded.subscribeLabel)
    data object RenewSubscription : Settings(R.string.tv_settings_renew_subscription)
    data object SignUp : Settings(Branded.signUpLabel)
    data object Login : Settings(R.string.tv_settings_log_in)
    data object Logout : Settings(R.string.tv_settings_log_out)
    data object ManageDevices : Settings(R.string.tv_settings_manage_devices)
    data object DeleteAccount : Settings(R.string.tv_settings_delete_account)
    data object ManageSubscription : Settings(R.string.tv_settings_manage_subscription)
    data object Support : Settings(R.string.tv_settings_support)
    data object Diagnostics : Settings(R.string.tv_settings_diagnostics)
    data object Legal : Settings(R.string.tv_settings_legal)
    data object RestorePurchase : Settings(R.string.tv_settings_restore_purchase)

    companion object {
        /**
         * A store receipt not yet linked to an account comes first; otherwise a paid brand offers
         * subscribing (or renewing) to a signed-in non-subscriber, and restoring a purchase.
         */
        private fun purchaseOptions(signedIn: Boolean): List<Settings> {
            val receipt = VHXApplication.preferences.unsentReceiptData
            return when {
                receipt != null -> listOf(if (receipt.isPending) PendingPurchase else CompleteRegistration)
                Branded.isFree || (signedIn && UserController.isSubscriber) -> emptyList()
                else -> listOfNotNull(
                    (if (UserController.neverSubscribed) Subscribe else RenewSubscription).takeIf { signedIn },
                    RestorePurchase.takeIf { Branded.hasRestoreButton },
                )
            }
        }
    }
}
