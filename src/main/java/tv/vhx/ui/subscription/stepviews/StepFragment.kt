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
 * One screen of a gate ([GateFragment]): a title, a description and the step's own content, built by
 * [createContentView] into the base layout's content container. The step tells its gate what
 * happened with [sendStepEvent].
 */
abstract class StepFragment : Fragment() {

    /** The screen reported to analytics when the step is shown; null reports nothing. */
    open val screen: Screen? = null

    @StringRes
    var title: Int = 0
        set(value) {
            field = value
            if (value != 0) titleTextView?.setText(value)
        }

    val titleTextView: TextView?
        get() = findViewById(R.id.subscription_step_title)

    val descriptionTextView: TextView?
        get() = findViewById(R.id.subscription_step_description)

    /** Cleared when the view goes away, so no callback touches a destroyed view. */
    val compositeDisposable = CompositeDisposable()

    /** How long a loading state must last before the indicator shows, to avoid a flash. */
    protected var loadingIndicatorDelay: Long = 0

    private val showLoadingIndicator = Runnable {
        findViewById<View>(R.id.subscription_step_loading)?.isVisible = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.step_fragment_layout, container)

    open fun inflate(inflater: LayoutInflater, @LayoutRes layoutId: Int, container: ViewGroup?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createContentView(view.findViewById(R.id.subscription_step_content))
    }

    /** Builds the step's content into [container] (null when the step's layout has no content container). */
    abstract fun createContentView(container: ViewGroup?)

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    fun setDescription(description: CharSequence?) {
        descriptionTextView?.text = description
    }

    /** Tells the hosting gate about [name] (e.g. "GateFragment.allSet"). */
    fun sendStepEvent(name: String) {
        if (!isAdded) return
        parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, bundleOf(GateFragment.STEP_EVENT to name))
    }

    fun showLoading() {
        VHXApplication.uiHandler.postDelayed(showLoadingIndicator, loadingIndicatorDelay)
    }

    fun hideLoading() {
        VHXApplication.uiHandler.removeCallbacks(showLoadingIndicator)
        findViewById<View>(R.id.subscription_step_loading)?.isVisible = false
    }

    /** Adds a button labelled [text] to [container] that runs [onClick]. */
    protected fun addActionButton(container: ViewGroup?, text: CharSequence, onClick: () -> Unit) {
        container ?: return
        container.addView(Button(container.context).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
    }

    /** Returns true when the step handled the back press itself. */
    open fun onBackPressed(): Boolean = false

    /** The step is shown again after another step covered it. */
    open fun onEnteredForeground() {
        sendScreenEventIfVisible()
    }

    /** Another step now covers this one: the keyboard this step opened is closed. */
    open fun onEnteredBackground() {
        val view = view ?: return
        ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    open fun sendScreenEventIfVisible() {
        val screen = screen ?: return
        if (isVisible) AnalyticsClient.sendScreenEvent(screen)
    }

    override fun onResume() {
        super.onResume()
        sendScreenEventIfVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onEnteredBackground() else onEnteredForeground()
    }

    override fun onDestroyView() {
        hideLoading()
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
