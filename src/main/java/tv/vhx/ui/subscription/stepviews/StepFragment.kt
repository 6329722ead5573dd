/*
 * Base for gate screens: it inflates a common layout, then hands the content container to the
 * subclass's createContentView once the view exists. Subclasses fill the title, description and
 * buttons through the helpers here, run their work under compositeDisposable, and report outcomes
 * through the parent fragment manager's result API. Loading is a delayed runnable on the app's UI
 * handler, so showLoading and hideLoading must be paired. onDestroyView cancels both the pending
 * indicator and the subscriptions.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.access.GateFragment

/**
 * One screen of a gate ([GateFragment]): title, description and the content [createContentView]
 * builds. The step tells its gate what happened with [sendStepEvent].
 */
abstract class StepFragment : Fragment() {

    open val screen: Screen? = null

    @StringRes
    var title: Int = 0
        set(value) {
            field = value
            if (value != 0) titleTextView?.setText(value)
        }

    val titleTextView: TextView? get() = findViewById(R.id.subscription_step_title)

    val descriptionTextView: TextView? get() = findViewById(R.id.subscription_step_description)

    val compositeDisposable = CompositeDisposable()

    /** Delay before the loading indicator shows (no flash). */
    protected var loadingIndicatorDelay: Long = 0

    /**
     * Kept as a single instance so hideLoading can remove exactly this pending post.
     */
    private val showLoadingIndicator = Runnable { findViewById<View>(R.id.subscription_step_loading)?.isVisible = true }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.step_fragment_layout, container)

    open fun inflate(inflater: LayoutInflater, @LayoutRes layoutId: Int, container: ViewGroup?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the fragment's view is set, so findViewById and the title setter work inside
        // createContentView.
        createContentView(view.findViewById(R.id.subscription_step_content))
    }

    /** [container] is null when the step's own layout has none. */
    abstract fun createContentView(container: ViewGroup?)

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    fun setDescription(description: CharSequence?) {
        descriptionTextView?.text = description
    }

    /** Tells the hosting gate about [name] (e.g. "GateFragment.allSet"). */
    fun sendStepEvent(name: String) {
        // Skipped when the fragment is not added, since parentFragmentManager throws then; the
        // request key and the bundle key are both STEP_EVENT.
        if (isAdded) parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, bundleOf(GateFragment.STEP_EVENT to name))
    }

    fun showLoading() {
        // Example: with the default delay of 0 the indicator appears on the next pass of the UI
        // loop; with 500 it appears only if hideLoading has not run within 500 ms.
        VHXApplication.uiHandler.postDelayed(showLoadingIndicator, loadingIndicatorDelay)
    }

    fun hideLoading() {
        // Removing the post first stops a late runnable from showing the indicator again after it
        // was hidden.
        VHXApplication.uiHandler.removeCallbacks(showLoadingIndicator)
        findViewById<View>(R.id.subscription_step_loading)?.isVisible = false
    }

    protected fun addActionButton(container: ViewGroup?, text: CharSequence, onClick: () -> Unit) {
        container?.addView(Button(container.context).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
    }

    open fun onBackPressed(): Boolean = false

    open fun onEnteredForeground() {
        sendScreenEventIfVisible()
    }

    open fun onEnteredBackground() {
        val view = view ?: return
        ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    open fun sendScreenEventIfVisible() {
        val screen = screen ?: return
        // Called from both onResume and becoming unhidden; the isVisible check keeps hidden steps
        // from logging a screen.
        if (isVisible) AnalyticsClient.sendScreenEvent(screen)
    }

    override fun onResume() {
        super.onResume()
        sendScreenEventIfVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding or showing this step through a transaction counts as going to the background or
        // foreground: showing re-sends the screen event, and hiding closes the keyboard.
        if (hidden) onEnteredBackground() else onEnteredForeground()
    }

    override fun onDestroyView() {
        hideLoading()
        // clear() disposes the subscriptions but leaves the container usable, so a recreated view
        // can add new ones.
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
