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

/** Base of the access gates: an overlay over a stack of [StepFragment]s, whose step events reach [onStepEvent]. */
abstract class GateFragment : BaseFragment() {

    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val ALL_SET = "GateFragment.allSet"
    }

    open val screen: Screen? = null

    private val currentStep: StepFragment?
        get() = childFragmentManager.findFragmentById(R.id.gate_step_container) as? StepFragment

    /** System back (the TV host lets it reach fragments too); off while the gate is hidden. */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = goBack()
    }

    private fun goBack() {
        if (!onBackPressed()) closeGateStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gate, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.gate_back_button).setOnClickListener { goBack() }
        view.findViewById<View>(R.id.gate_close_button).setOnClickListener { closeGateStack() }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            bundle.getString(STEP_EVENT)?.let { onStepEvent(it) }
        }
        openFirstStep(::createFirstStep)
    }

    /** The step shown when the gate opens (null: the subclass opens it itself). */
    protected open fun createFirstStep(): StepFragment? = null

    override fun onResume() {
        super.onResume()
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        backCallback.isEnabled = !hidden
    }

    open fun onStepEvent(event: String) {
        if (event == ALL_SET) closeGateStack()
    }

    fun findViewById(@IdRes id: Int): View? = view?.findViewById(id)

    fun updateNavigationButtons(showBack: Boolean, showClose: Boolean) {
        findViewById(R.id.gate_back_button)?.isVisible = showBack
        findViewById(R.id.gate_close_button)?.isVisible = showClose
    }

    /** Unless a step is there already (a restored gate). */
    fun openFirstStep(factory: () -> StepFragment?) {
        if (currentStep != null) return
        factory()?.let { childFragmentManager.beginTransaction().add(R.id.gate_step_container, it).commit() }
    }

    /** Shows [step] over the current one, which back brings again. */
    fun openStep(step: StepFragment) {
        childFragmentManager.beginTransaction().apply {
            currentStep?.let { hide(it) }
            add(R.id.gate_step_container, step)
            addToBackStack(null)
            setReorderingAllowed(true)
        }.commit()
    }

    /** Back goes to the step, then to the previous step; false when the gate itself should close. */
    override fun onBackPressed(): Boolean {
        if (currentStep?.onBackPressed() == true) return true
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    /** Hosts add a gate to their back stack under its tag: popping that entry closes whatever was opened over it. */
    open fun closeGateStack() {
        if (!isAdded) return
        val fm = parentFragmentManager
        if (fm.isStateSaved) return
        if ((0 until fm.backStackEntryCount).any { tag != null && fm.getBackStackEntryAt(it).name == tag }) {
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            fm.beginTransaction().remove(this).commit()
        }
    }
}
