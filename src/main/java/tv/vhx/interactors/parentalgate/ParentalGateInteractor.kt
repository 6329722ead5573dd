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

/** The gate's answer, for the action that opened the gate ([eventName], null when none is pending). */
data class AnswerResult(val isCorrect: Boolean, val eventName: String?)

/**
 * Puts actions meant for grown-ups behind the parental gate, and keeps the gate's state: the
 * pending action's answer and the wait after a wrong answer.
 */
object ParentalGateInteractor {

    /** Seconds a wrong answer locks the gate. */
    const val WRONG_ANSWER_WAIT_SECONDS = 10

    private const val ONE_SECOND = 1000L

    private val secondsLeft = MutableLiveData<Int>()

    /** Seconds left before another answer may be tried, counting down to 0 after a wrong answer. */
    val timerLiveData: LiveData<Int> = secondsLeft

    /** Posted with isCorrect = true when the gate is passed, carrying the event that opened it. */
    val answerResultLiveData = MutableLiveData(AnswerResult(false, null))

    private val countdown = object : Runnable {
        override fun run() {
            val left = (secondsLeft.value ?: 0) - 1
            secondsLeft.value = left.coerceAtLeast(0)
            if (left > 0) VHXApplication.uiHandler.postDelayed(this, ONE_SECOND)
        }
    }

    fun isParentalGateEnabled(): Boolean =
        VHXApplication.preferences.parentalGateEnabled || VHXApplication.preferences.forceParentalGate

    /**
     * Opens the parental gate through [host] when the gate is on, recording [eventName] so the
     * correct answer carries it (observers of [answerResultLiveData] then run the action);
     * otherwise runs [action] now.
     */
    fun createParentalGateOrDoAction(host: NavigationController?, eventName: String, action: () -> Unit) {
        if (!isParentalGateEnabled()) {
            action()
            return
        }
        answerResultLiveData.value = AnswerResult(false, eventName)
        val gate = ParentalGateFragment()
        host?.navigateToFragment(gate, gate.getStackTag())
    }

    /** Starts the wait after a wrong answer. */
    fun onWrongAnswer() {
        VHXApplication.uiHandler.removeCallbacks(countdown)
        secondsLeft.value = WRONG_ANSWER_WAIT_SECONDS
        VHXApplication.uiHandler.postDelayed(countdown, ONE_SECOND)
    }

    /**
     * The gate was passed. Once observers have had the posted correct answer, the pending event is
     * cleared, so an observer registered later does not run the action again.
     */
    fun onCorrectAnswer() {
        VHXApplication.uiHandler.removeCallbacks(countdown)
        VHXApplication.uiHandler.post { answerResultLiveData.value = AnswerResult(false, null) }
    }

    /**
     * Runs [action] once the parental gate is gone from [fragmentManager] (or from its activity's
     * manager, where the hosts add gates); right away when no gate is open.
     */
    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        val gate = findGate(fragmentManager)
            ?: fragmentManager.fragments.firstNotNullOfOrNull { it.activity }?.supportFragmentManager?.let { findGate(it) }
        if (gate == null) {
            action()
            return
        }
        gate.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) action()
        })
    }

    private fun findGate(fragmentManager: FragmentManager): ParentalGateFragment? =
        fragmentManager.fragments.filterIsInstance<ParentalGateFragment>().firstOrNull { !it.isRemoving }
}
