package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * Base of the access gates: an overlay over a dimmed backdrop that hosts a stack of [StepFragment]s
 * in its child fragment manager. Steps report to their gate with [StepFragment.sendStepEvent]; the
 * gate hears them as "GateFragment.stepEvent" fragment results and handles them in [onStepEvent].
 */
abstract class GateFragment : BaseFragment() {

    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val ALL_SET = "GateFragment.allSet"
    }

    /** The screen reported to analytics when the gate is shown; null reports nothing. */
    open val screen: Screen? = null

    private val currentStep: StepFragment?
        get() = childFragmentManager.findFragmentById(R.id.gate_step_container) as? StepFragment

    /**
     * Back through the activity's dispatcher (the TV host lets it reach the fragments): the gate
     * handles it like [onBackPressed], closing itself when nothing inside goes back. Off while hidden.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!onBackPressed()) closeGateStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gate, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.gate_back_button).setOnClickListener {
            if (!onBackPressed()) closeGateStack()
        }
        view.findViewById<View>(R.id.gate_close_button).setOnClickListener { closeGateStack() }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            bundle.getString(STEP_EVENT)?.let { onStepEvent(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        backCallback.isEnabled = !hidden
    }

    /** Handles an event of a step; the base closes the gate when the step says all is set. */
    open fun onStepEvent(event: String) {
        if (event == ALL_SET) closeGateStack()
    }

    fun findViewById(@IdRes id: Int): View? = view?.findViewById(id)

    fun updateNavigationButtons(showBack: Boolean, showClose: Boolean) {
        findViewById(R.id.gate_back_button)?.isVisible = showBack
        findViewById(R.id.gate_close_button)?.isVisible = showClose
    }

    /** Shows the step [factory] makes, unless a step is already there (the gate was restored). */
    fun openFirstStep(factory: () -> StepFragment) {
        if (currentStep != null) return
        childFragmentManager.beginTransaction()
            .add(R.id.gate_step_container, factory())
            .commit()
    }

    /** Shows [step] over the current step, which back brings again. */
    fun openStep(step: StepFragment) {
        childFragmentManager.beginTransaction().apply {
            currentStep?.let { hide(it) }
            add(R.id.gate_step_container, step)
            addToBackStack(null)
            setReorderingAllowed(true)
            commit()
        }
    }

    /** Back goes to the step first, then to the previous step; false when the gate itself should close. */
    override fun onBackPressed(): Boolean {
        if (currentStep?.onBackPressed() == true) return true
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    /**
     * Closes this gate, and whatever was opened over it, in the host's fragment manager: the hosts
     * add a gate to their back stack under its tag, so that entry is popped; otherwise the gate is
     * removed. Nothing happens once the host's state is saved.
     */
    open fun closeGateStack() {
        if (!isAdded) return
        val fragmentManager = parentFragmentManager
        if (fragmentManager.isStateSaved) return
        val tag = tag
        val inBackStack = tag != null &&
            (0 until fragmentManager.backStackEntryCount).any { fragmentManager.getBackStackEntryAt(it).name == tag }
        if (inBackStack) {
            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
