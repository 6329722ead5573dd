/*
 * Runs the parental gate in the gate flow. After the base view setup it hides the blur view,
 * listens for step results from child fragments, and opens a TV or mobile step flow as the first
 * step. An ALL_SET event or a back press closes the gate stack, and every close clears
 * skipParentalGate.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View

import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.routing.ParentalStepGate
import tv.vhx.routing.TVParentalStepGate
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device

class ParentalGateFragment : GateFragment() {

    companion object {
        /**
         * Shared by all instances; this class only ever resets it to false.
         */
        var skipParentalGate: Boolean = false
    }

    override val screen = Screen.PARENTAL_GATE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(true, true)
        // Hide blur view
        findViewById(R.id.gate_fragment_blur_view)?.visibility = View.GONE
        // Set up step event listener
        setupStepEventListener()
        // Open parental gate steps
        val fragment: StepFragment = if (Device.isTv) TVParentalStepGate() else ParentalStepGate()
        openFirstStep { fragment }
    }

    override fun onBackPressed(): Boolean {
        skipParentalGate = false
        closeGateStack()
        return true
    }

    override fun closeGateStack() {
        skipParentalGate = false
        super.closeGateStack()
    }

    private fun setupStepEventListener() {
        // Bound to viewLifecycleOwner, so the listener stops when the view is destroyed; any other
        // event value is ignored.
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            when (bundle.getString(STEP_EVENT)) {
                ALL_SET -> closeGateStack()
            }
        }
    }

}
