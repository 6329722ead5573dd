/*
 * Runs one TV sign-in step that offers two routes at once: an email and password form, and a
 * device activation code shown as text plus a QR image. Form input is checked by
 * validateFieldsAndEnableButton, which gates the login button and moves focus. The typed email is
 * saved to preferences when an input dialog closes, before the reset-password step, and when login
 * fails. While the view is resumed, a coroutine asks the view model to authenticate with a code.
 * Its callback goes through updateActivationInfo to updateActivationCodeDescription, which builds
 * the styled description and QR bitmap; setDescription then shows that text.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.databinding.TvSigninStepLayoutBinding
import tv.vhx.dialog.showAuthenticationError
import tv.vhx.dialog.showInvalidLoginInputError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.removeHttp
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

class TvSignInStepFragment : StepFragment() {

    companion object {
        /**
         * Read by hasMinimumLength: a five-character password fails and a six-character one
         * passes.
         */
        const val PASSWORD_MIN_LENGTH = 6
    }

    /**
     * Owned by the parent fragment rather than this step, so the AuthViewModel lives as long as
     * the parent does.
     */
    internal val viewModel by viewModels<AuthViewModel>(
        ownerProducer = { requireParentFragment() }
    )

    override val screen: Screen get() = Screen.ACTIVATION

    private var _binding: TvSigninStepLayoutBinding? = null
    /**
     * Throws until onCreateView has assigned _binding.
     */
    internal val binding get() = _binding!!

    private val activationModeTitleText: String by lazy {
        VHXApplication.getString(R.string.subscription_sign_in_activation_title_text)
    }

    /**
     * Written by updateActivationCodeDescription and read straight after by updateActivationInfo;
     * null until the first build.
     */
    private var activationModeDescriptionText: SpannableString? = null

    /**
     * Counts the characters in the field itself, so spaces count toward the minimum.
     */
    private val TvIasActionView.hasMinimumLength: Boolean
        get() = inputEditText.length() >= PASSWORD_MIN_LENGTH

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TvSigninStepLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Left empty because the layout comes from the binding inflated in onCreateView.
     */
    override fun createContentView(container: ViewGroup?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With passwords disabled, the form group is hidden and the title, QR code and description
        // get their end edges pinned to the parent's end, so they can use the width the form would
        // have taken.
        if (Branded.disablePassword) {
            findViewById<Group>(R.id.email_password_group)?.visibility = View.GONE
            val constraintLayout = findViewById<ConstraintLayout>(R.id.container)
            val constraintSet = ConstraintSet().apply {
                clone(constraintLayout)
                this.connect(R.id.subscription_step_title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                this.connect(R.id.qrCode, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                this.connect(R.id.subscription_step_description, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            // Cloning first keeps every existing constraint, so only the three end connections
            // change.
            constraintSet.applyTo(constraintLayout)
        }

        title = R.string.subscription_sign_in_activation_qr_code_title_text
        setupViews()
        // Runs after setupViews, because its callbacks write into binding views that setupViews
        // has already prepared.
        startActivationCodeCheck()

        val white = VHXApplication.getColor(R.color.white)
        titleTextView?.setTextColor(white)
        descriptionTextView?.setTextColor(white)
    }

    /**
     * Sends the screen event only if the fragment is visible.
     */
    override fun sendScreenEventIfVisible() {
        // Posting defers the visibility check until after pending view work, and a single visible
        // check sends both screen events.
        view?.post {
            if (view?.visibility == View.VISIBLE) {
                AnalyticsClient.sendScreenEvent(Screen.ACTIVATION)
                AnalyticsClient.sendScreenEvent(Screen.LOGIN)
            }
        }
    }

    private fun setupViews() {
        val binding = binding

        // Prefills the email saved earlier, so it survives a trip to another step.
        binding.emailActionView.inputEditText.setText(VHXApplication.preferences.subscriptionEmail)

        // One second, converted to 1000 ms, is passed to onClick along with the dialog action.
        binding.emailActionView.onClick(TimeUnit.SECONDS.toMillis(1)) {
            showInputDialog(binding.emailActionView.inputEditText)
        }
        binding.passwordActionView.onClick(TimeUnit.SECONDS.toMillis(1)) {
            showInputDialog(binding.passwordActionView.inputEditText)
        }
        // Loading is shown before validating, so the invalid-input branch must hide it again
        // before showing the error.
        binding.loginButton.setOnClickListener {
            showLoading()
            val email = binding.emailActionView.inputEditText.text.toString()
            val password = binding.passwordActionView.inputEditText.text.toString()
            // For example, a valid email with a five-character password goes to the error dialog,
            // whose callback revalidates and moves focus.
            if (email.isEmail() && binding.passwordActionView.hasMinimumLength) {
                authenticate(email, password)
            } else {
                hideLoading()
                showInvalidLoginInputError { validateFieldsAndEnableButton(true) }
            }
        }
        binding.forgotPasswordButton.setOnClickListener {
            // Saved before the step event so the reset-password step can read the typed email.
            VHXApplication.preferences.subscriptionEmail = binding.emailActionView.text
            sendStepEvent("GateFragment.resetPassword")
        }

        // Runs the shared save-and-validate path once, so the button state and first focus match
        // the prefilled email.
        onInputDialogDismissed()
    }

    /**
     * Only an Authenticated result moves on with the token step event; any other result shows the
     * error dialog, which saves the email and then revalidates. The subscription is kept in
     * compositeDisposable.
     */
    private fun authenticate(email: String, password: String) {
        viewModel
            .authenticate(email, password)
            .subscribe { result, _ ->
                val isSuccess = result is AuthenticationResponse.Result.Authenticated
                if (!isSuccess) {
                    hideLoading()
                }
                if (isSuccess) {
                    sendStepEvent("AuthGateFragment.oauthTokenReceived")
                } else {
                    hideLoading()
                    showAuthenticationError(
                        { VHXApplication.preferences.subscriptionEmail = email },
                        { validateFieldsAndEnableButton(true) }
                    )
                }
            }.addToContainer(compositeDisposable)
    }

    /**
     * Saves the current email and then rechecks the form while moving focus.
     */
    internal fun onInputDialogDismissed() {
        VHXApplication.preferences.subscriptionEmail = binding.emailActionView.text
        validateFieldsAndEnableButton(true)
    }

    /**
     * Focus goes to the first problem: with an invalid email and a short password, the email field
     * gets focus; once both are valid, the login button does.
     */
    private fun validateFieldsAndEnableButton(updateFocus: Boolean) {
        val isValidEmail = binding.emailActionView.text.isEmail()
        val hasMinimumLength = binding.passwordActionView.hasMinimumLength
        binding.loginButton.setFullyEnabled(isValidEmail && hasMinimumLength)

        if (!updateFocus) return

        when {
            !isValidEmail -> binding.emailActionView.requestFocus()
            !hasMinimumLength -> binding.passwordActionView.requestFocus()
            else -> binding.loginButton.requestFocus()
        }
    }

    /**
     * Reloads the saved email when returning to the foreground and rechecks it without taking
     * focus.
     */
    override fun onEnteredForeground() {
        super.onEnteredForeground()
        binding.emailActionView.inputEditText.setText(VHXApplication.preferences.subscriptionEmail)
        validateFieldsAndEnableButton(false)
    }

    private fun startActivationCodeCheck() {
        // Tied to the view, so a recreated view starts one check and does not add a second.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The block is cancelled when the fragment leaves RESUMED and started again on the
            // next resume, so the code request restarts each time.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // runCatching also catches the cancellation, which is why cancellation appears as
                // a failure case below.
                val result = runCatching {
                    viewModel.authenticateWithCode { activateUrl, activationCode ->
                        updateActivationInfo(activateUrl, activationCode)
                    }
                }
                // NonCancellable lets the cancellation branch run in the block that was cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    // Three outcomes: success moves to the next step, cancellation clears the
                    // description, and any other error shows the no-connection message.
                    if (result.isSuccess) {
                        sendStepEvent("AuthGateFragment.oauthTokenReceived")
                    } else if (result.exceptionOrNull() is CancellationException) {
                        // An empty code with isCode false gives empty italic text and clears the
                        // QR image.
                        updateActivationInfo("", "", false)
                    } else {
                        updateActivationInfo("", "\n" + getString(R.string.general_no_connection_error), false)
                    }
                }
            }
        }
    }

    private fun updateActivationCodeDescription(activateUrl: String, code: String, isCode: Boolean = true, qrUrl: String) {
        // Returns without changes when the fragment is not attached to a context.
        val context = context ?: return

        // Non-code text is shown as a whole in italics, and the old QR image is removed.
        if (!isCode) {
            val codeSpannable = SpannableString(code)
            codeSpannable.setSpan(StyleSpan(Typeface.ITALIC), 0, code.length, 0)
            binding.qrCode.setImageDrawable(null)
            activationModeDescriptionText = codeSpannable
        } else {
            val enterCodeText = context.getString(R.string.subscription_sign_in_activation_enter_code_text)
            // Builds four lines: title, URL without its scheme, instruction, then the code.
            val codeSpannable = SpannableString(
                activationModeTitleText +
                        "\n" +
                        activateUrl +
                        "\n" +
                        enterCodeText +
                        "\n" +
                        code.replace(".(?!$)".toRegex(), "$0")
            )

            // Each span uses indexOf to find its piece, so it marks the first place that text
            // appears.
            codeSpannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.white_70)),
                codeSpannable.indexOf(activationModeTitleText), codeSpannable.indexOf(activationModeTitleText) + activationModeTitleText.length,
                0
            )
            codeSpannable.setSpan(
                StyleSpan(Typeface.BOLD),
                codeSpannable.indexOf(activateUrl), codeSpannable.indexOf(activateUrl) + activateUrl.length,
                0
            )
            val enterCodeTextStartIndex = codeSpannable.indexOf(enterCodeText)
            codeSpannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.white_70)),
                enterCodeTextStartIndex, enterCodeTextStartIndex + enterCodeText.length,
                0
            )

            // The search starts after the instruction text, so a code that also appears earlier in
            // the title or URL is still styled on the last line.
            val codeStartIndex = codeSpannable.indexOf(code, enterCodeTextStartIndex + enterCodeText.length)
            val codeEndIndex = codeStartIndex + code.length
            // The code is enlarged to the dimension's pixel size and also made bold.
            val codeSize = context.resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size)
            codeSpannable.setSpan(
                AbsoluteSizeSpan(codeSize),
                codeStartIndex, codeEndIndex,
                0
            )
            codeSpannable.setSpan(
                StyleSpan(Typeface.BOLD),
                codeStartIndex, codeEndIndex,
                0
            )

            // The QR holds the full URL passed in, including its scheme, with the code added as a
            // query parameter, for example code AB12 appended as ?code=AB12, drawn as a 150 by 150
            // pixel bitmap.
            val url = "$qrUrl?code=$code"
            val barcodeEncoder = BarcodeEncoder()
            val bitmap: Bitmap = barcodeEncoder.encodeBitmap(url, BarcodeFormat.QR_CODE, 150, 150)
            binding.qrCode.setImageBitmap(bitmap)

            activationModeDescriptionText = codeSpannable
        }
    }

    internal fun updateActivationInfo(activateUrl: String, code: String = "", isCode: Boolean = true) {
        // Switches to the main thread, since the activation callback may come from the IO
        // coroutine; it uses the fragment's scope rather than the view's.
        lifecycleScope.launch(Dispatchers.Main) {
            // The scheme is removed for the text shown, while the full URL is kept for the QR
            // content.
            updateActivationCodeDescription(activateUrl.removeHttp(), code, isCode, activateUrl)
            setDescription(activationModeDescriptionText)
        }
    }
}
