package tv.vhx.interactors.parentalgate

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tv.vhx.VHXApplication
import tv.vhx.extension.getStackTag
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device

/** The gate's answer, for the action that opened the gate ([eventName], null when none is pending). */
data class AnswerResult(val isCorrect: Boolean, val eventName: String?)

/** Puts grown-up actions behind the parental gate, and keeps the gate's state. */
object ParentalGateInteractor {

    const val WRONG_ANSWER_WAIT_SECONDS = 10

    /**
     * No value until the first wrong answer.
     */
    private val secondsLeft = MutableLiveData<Int>()

    /** Counts down to 0 after a wrong answer; another answer may be tried at 0. */
    val timerLiveData: LiveData<Int> = secondsLeft

    /** Posted with isCorrect = true when the gate is passed, carrying the event that opened it. */
    val answerResultLiveData = MutableLiveData(AnswerResult(false, null))

    /**
     * Ticks once a second on the UI handler, e.g. 10, 9, … 0, and stops posting at 0.
     */
    private val countdown = object : Runnable {
        override fun run() {
            // No value counts as 0, and the shown value never drops below 0.
            val left = (secondsLeft.value ?: 0) - 1
            secondsLeft.value = left.coerceAtLeast(0)
            if (left > 0) VHXApplication.uiHandler.postDelayed(this, 1000)
        }
    }

    /** On for brands that ask for it (brand.xml), for this device's setting, or forced by the QA option. */
    fun isParentalGateEnabled(): Boolean = Branded.parentalGate ||
        VHXApplication.preferences.parentalGateEnabled || VHXApplication.preferences.forceParentalGate

    /**
     * Gate on: opens it with [eventName] pending; the phone's screens replay the event from [answerResultLiveData],
     * on a TV a correct answer runs [action] once the gate is closed. Gate off: runs [action].
     */
    fun createParentalGateOrDoAction(host: NavigationController?, eventName: String, action: () -> Unit) {
        // With the gate off the action runs now and no gate opens.
        if (!isParentalGateEnabled()) return action()
        // Set before the gate opens, so screens observing it see the pending event.
        answerResultLiveData.value = AnswerResult(false, eventName)
        val gate = ParentalGateFragment()
        // Tied to the gate's lifecycle, so the observer goes away with the gate. The event-name
        // check keeps another pending event from running this action.
        if (Device.isTv) answerResultLiveData.observe(gate) {
            if (it?.isCorrect == true && it.eventName == eventName) executeActionAfterParentalGateIsClosed(gate.parentFragmentManager, action)
        }
        // With a null host the gate is never shown.
        host?.navigateToFragment(gate, gate.getStackTag())
    }

    fun onWrongAnswer() {
        // Drops a pending tick, so a second wrong answer restarts at 10 instead of running two
        // countdowns.
        VHXApplication.uiHandler.removeCallbacks(countdown)
        secondsLeft.value = WRONG_ANSWER_WAIT_SECONDS
        VHXApplication.uiHandler.postDelayed(countdown, 1000)
    }

    /** Once observers had the correct answer, the pending event is cleared (no second run). */
    fun onCorrectAnswer() {
        VHXApplication.uiHandler.removeCallbacks(countdown)
        // Posted, so observers first receive the correct answer and only then the reset.
        VHXApplication.uiHandler.post { answerResultLiveData.value = AnswerResult(false, null) }
    }

    /** Runs [action] once no parental gate is open in [fragmentManager] or its activity's manager. */
    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        // Falls back to the activity's manager, reached through any fragment in this one.
        val gate = findGate(fragmentManager)
            ?: fragmentManager.fragments.firstNotNullOfOrNull { it.activity }?.supportFragmentManager?.let { findGate(it) }
            ?: return action()
        // The action waits for the gate's destruction. Without an open gate it ran above.
        gate.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) action()
        })
    }

    /**
     * A gate already being removed counts as closed.
     */
    private fun findGate(fragmentManager: FragmentManager): ParentalGateFragment? =
        fragmentManager.fragments.filterIsInstance<ParentalGateFragment>().firstOrNull { !it.isRemoving }
}
