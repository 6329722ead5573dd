/*
 * Runs the TV account-creation step: it inflates the email, password and marketing opt-in action
 * views and enables the continue button only after a field click finds both the email and the
 * password valid. Each such check also saves the email text to preferences, and onResume and
 * onEnteredBackground put it back into the email field. The mode field records the current
 * sub-state, and onBackPressed reads it to decide what a back press does. The terms and privacy
 * disclaimer is built as a styled spannable each time the fields view is set up.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showEmailAlreadyRegisteredMessage
import tv.vhx.dialog.showNewAccountNetworkError
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Branded

class TvSignUpStepFragment : SignUpStepFragment() {

    /**
     * Values for mode, plus the default delay in milliseconds used by requestFocusWithDelay.
     */
    companion object {
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        const val WAITING_PURCHASE = 2
        const val KEYBOARD_DISMISS_DELAY = 150L
    }

    override val screen = Screen.ACCOUNT_CREATION

    override var continueButton: View? = null
    private var signInAction: View? = null

    /**
     * Only onBackPressed reads this; it starts in the fields state, and
     * setupEmailPasswordFieldsView and the WAITING_PURCHASE back branch reset it to that state.
     */
    private var mode: Int = EMAIL_PASSWORD_FIELDS

    /**
     * Disposed in onDestroyView so that nothing it holds outlives the view.
     */
    private var disposable: Disposable? = null

    init {
        setLoadingDelay(500)
    }

    /**
     * These getters search the view tree on every access, so they return null until
     * createContentView has inflated the layout.
     */
    private val fullDisclaimer: TextView?
        get() = findViewById<TextView>(R.id.subscription_step_disclaimer)
    private val emailActionView: TvIasActionView?
        get() = findViewById<TvIasActionView>(R.id.new_account_email_field)
    private val passwordActionView: TvIasActionView?
        get() = findViewById<TvIasActionView>(R.id.new_account_password_field)
    private val marketOptInActionView: TvIasActionView?
        get() = findViewById<TvIasActionView>(R.id.new_account_marketing_opt_in)

    /**
     * Falls back to an empty string so the validators and the base class never get null.
     */
    override val email: String
        get() = emailActionView?.text ?: ""

    override val password: String
        get() = passwordActionView?.text ?: ""

    /**
     * Refills the email field with the last email saved by updateContinueButton, so the text
     * survives the fragment leaving and returning.
     */
    override fun onResume() {
        super.onResume()

        emailActionView?.let {
            it.inputEditText?.setText(VHXApplication.preferences.subscriptionEmail)
        }
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()

        emailActionView?.let {
            it.inputEditText?.setText(VHXApplication.preferences.subscriptionEmail)
        }
    }

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)

        continueButton = findViewById<View>(R.id.new_account_continue_button)
        // Builds the opt-in title by formatting the app name into the notice string, then applies
        // the stored default checked state.
        marketOptInActionView?.let { marketOptInActionView ->
            val message = VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text)
            marketOptInActionView.title = String.format(message, Branded.appName)
        }
        marketOptInActionView?.setChecked(VHXApplication.preferences.marketingOptInDefault)
        emailActionView?.let { emailActionView ->
            emailActionView.onClick {
                emailActionView.inputEditText?.requestFocus()
                updateContinueButton()
            }
        }
        passwordActionView?.let { passwordActionView ->
            passwordActionView.onClick {
                passwordActionView.inputEditText?.requestFocus()
                updateContinueButton()
            }
        }

        // Stays disabled until updateContinueButton finds valid input.
        continueButton?.setFullyEnabled(false)
        signInAction = findViewById<View>(R.id.sign_in_action)
        signInAction?.let { signInAction ->
            signInAction.onClick {
                // Passes the sign-in request to the enclosing flow as a step event instead of
                // navigating from here.
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
        }

        continueButton?.setOnClickListener(this::onButtonPressed)
        setupEmailPasswordFieldsView()
        emailActionView?.let {
            // A delay of 0 still posts the request to the message queue, so focus is set after the
            // current layout work instead of during inflation.
            requestFocusWithDelay(it, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        disposable?.dispose()
    }

    private fun requestFocusWithDelay(view: View, delay: Long = KEYBOARD_DISMISS_DELAY) {
        view.postDelayed({
            view.requestFocus()
        }, delay)
    }

    private fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS
        title = R.string.subscription_create_account_title_text

        // Allows the subtitle up to five lines and ends longer text with an ellipsis.
        descriptionTextView?.maxLines = 5
        descriptionTextView?.ellipsize = TextUtils.TruncateAt.END
        setDescription(VHXApplication.getString(R.string.registration_create_account_subtitle_tv_text))

        fullDisclaimer?.visibility = View.VISIBLE
        fullDisclaimer?.text = spannableFullDisclaimer

        continueButton?.visibility = View.VISIBLE
        emailActionView?.isEditable = true
        passwordActionView?.isEditable = true
        passwordActionView?.visibility = View.VISIBLE
    }

    private val spannableFullDisclaimer: SpannableString
        get() {
            val termsOfService: String = VHXApplication.context.getString(R.string.general_terms_of_service_text)
            val privacyPolicy: String = VHXApplication.context.getString(R.string.general_privacy_policy_text)
            val termsAndPrivacy = VHXApplication.getString(R.string.subscription_terms_and_privacy_text, termsOfService, privacyPolicy)
            val termsDisclaimer = VHXApplication.getString(R.string.subscription_terms_and_privacy_notice_text, termsAndPrivacy)
            val disclaimer = String.format("%s\n\n%s\n%s", termsDisclaimer, "${termsOfService}: ${Branded.termsOfServiceUrl}", "${privacyPolicy}: ${Branded.privacyPolicyUrl}")

            val spannableDisclaimer = SpannableString(disclaimer)
            val spanAbsoluteSize = VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ias_step_view_disclaimer_size)
            // termsDisclaimer is the first segment, so start is normally 0 and the size span
            // covers the whole text.
            val start = disclaimer.lastIndexOf(termsDisclaimer)
            val end = disclaimer.length
            spannableDisclaimer.setSpan(AbsoluteSizeSpan(spanAbsoluteSize), start, end, 0)

            // lastIndexOf picks the later occurrence of the label text, which is normally the
            // label line after the notice sentence that also contains it. For example, in
            // "...Terms of Service...\n\nTerms of Service: url", the bold span covers the second
            // occurrence.
            val termsLabelStart = disclaimer.lastIndexOf(termsOfService)
            val termsLabelEnd = termsLabelStart + termsOfService.length
            spannableDisclaimer.setSpan(StyleSpan(Typeface.BOLD), termsLabelStart, termsLabelEnd, 0)

            val privacyLabelStart = disclaimer.lastIndexOf(privacyPolicy)
            val privacyLabelEnd = privacyLabelStart + privacyPolicy.length
            spannableDisclaimer.setSpan(StyleSpan(Typeface.BOLD), privacyLabelStart, privacyLabelEnd, 0)

            return spannableDisclaimer
        }

    override fun showEmailAlreadyRegisteredMessage() {
        // The first callback asks the flow to switch to sign-in. The second clears the saved email
        // and both fields, so onResume does not bring back the rejected address.
        showEmailAlreadyRegisteredMessage(
            {
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            },
            {
                VHXApplication.preferences.subscriptionEmail = null
                emailActionView?.let {
                    it.inputEditText?.text?.clear()
                }

                passwordActionView?.let {
                    it.inputEditText?.text?.clear()
                }
            }
        )
    }

    override fun onBackPressed(): Boolean {
        // EMAIL_RECOGNIZED returns to the fields view, WAITING_PURCHASE returns to the fields
        // state and hides the loading indicator, and any other mode returns false.
        return when (mode) {
            EMAIL_RECOGNIZED -> {
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueButton?.requestFocus()
                }

                true
            }

            WAITING_PURCHASE -> {
                mode = EMAIL_PASSWORD_FIELDS

                // hideLoading is posted through the UI handler rather than called directly.
                VHXApplication.uiHandler.post {
                    hideLoading()
                }

                true
            }

            else -> false
        }
    }

    override fun showNetworkError() {
        showNewAccountNetworkError()
    }

    fun updateContinueButton() {
        // Saves the current email text for onResume and onEnteredBackground; it stores null if the
        // email view is not found.
        VHXApplication.preferences.subscriptionEmail = emailActionView?.text

        continueButton?.setFullyEnabled(isValidEmail && isValidPassword)
    }

    override val isValidEmail: Boolean
        get() = email.isEmail()

    override val isValidPassword: Boolean
        get() = Password.isValidPassword(password)

    /**
     * This step has no name field, so the name always counts as valid.
     */
    override val isValidName: Boolean
        get() = true
}
