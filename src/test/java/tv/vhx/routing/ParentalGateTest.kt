package tv.vhx.routing

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.AnswerResult
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.standin.ApiStandIn
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.XMLParserHelper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ParentalGateTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private val options = listOf(R.id.option_01_button, R.id.option_02_button, R.id.option_03_button, R.id.option_04_button)
    private var ran = false

    @Before
    fun start() {
        ApiStandIn.start()
        VHXApplication.preferences.isBrowsingEnabled = true
        VHXApplication.preferences.parentalGateEnabled = true
    }

    private fun <A : FragmentActivity> launch(type: Class<A>): A = Robolectric.buildActivity(type).setup().get().also {
        looper.idleFor(Duration.ofSeconds(3))
        ParentalGateInteractor.createParentalGateOrDoAction(it as NavigationController, "event") { ran = true }
        looper.idle()
    }

    private val FragmentActivity.gate get() = supportFragmentManager.fragments.filterIsInstance<ParentalGateFragment>().singleOrNull()

    private val FragmentActivity.step: View get() = gate!!.childFragmentManager.fragments.single().requireView()

    private fun View.label() = (this as? TvIasActionView)?.text ?: (this as TextView).text.toString()

    private fun View.question() = findViewById<TextView>(R.id.tv_question).text.toString()

    private fun tick(seconds: Int) = repeat(seconds) { looper.idleFor(Duration.ofSeconds(1)) }

    /** Clicks the option that answers the question on screen rightly (or wrongly). */
    private fun View.answer(right: Boolean) {
        val q = XMLParserHelper.getParentalGateQuestionsFromXML(context)!!.single { it.question == question() }
        val correct = q.options[q.correctAnswerIndex!!]
        options.map { findViewById<View>(it) }.first { (it.label() == correct) == right }.performClick()
        looper.idle()
    }

    @Test
    fun phoneGateClosesOnTheRightAnswerAndReplaysTheEvent() {
        val activity = launch(HomeActivity::class.java)
        assertFalse(ran)
        val results = mutableListOf<AnswerResult>()
        val observer = Observer<AnswerResult> { results += it }
        ParentalGateInteractor.answerResultLiveData.observeForever(observer)
        activity.step.answer(true)
        ParentalGateInteractor.answerResultLiveData.removeObserver(observer)
        assertTrue(AnswerResult(true, "event") in results)
        assertNull(activity.gate)
        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(activity.supportFragmentManager) { ran = true }
        assertTrue(ran)
    }

    @Test
    fun wrongAnswerLocksTheGateUntilTheCountdownEndsThenAsksAnotherQuestion() {
        val step = launch(HomeActivity::class.java).step
        val first = step.question()
        val tryAgain = step.findViewById<TextView>(R.id.try_again_text_view)
        step.answer(false)
        assertTrue(step.findViewById<View>(R.id.wrong_answer_container).isVisible && !tryAgain.isEnabled)
        tick(9)
        assertFalse(tryAgain.isEnabled)
        tick(1)
        assertEquals(0, ParentalGateInteractor.timerLiveData.value)
        tryAgain.performClick()
        assertTrue(step.findViewById<View>(R.id.option_01_button).isVisible)
        assertNotEquals(first, step.question())
        VHXApplication.preferences.parentalGateEnabled = false
        ParentalGateInteractor.createParentalGateOrDoAction(null, "event") { ran = true }
        assertTrue(ran)
    }

    @Test
    fun tvGateRetriesAfterTheCountdownClosesOnTheRightAnswerAndOnBack() {
        shadowOf(VHXApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = launch(TvHomeActivity::class.java)
        val step = activity.step
        val tryAgain = step.findViewById<View>(R.id.try_again_button)
        step.answer(false)
        assertTrue(tryAgain.isVisible && !tryAgain.isEnabled)
        tick(10)
        assertTrue(tryAgain.isEnabled)
        tryAgain.performClick()
        step.answer(true)
        assertNull(activity.gate)
        ParentalGateInteractor.createParentalGateOrDoAction(activity, "event") {}
        looper.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        looper.idle()
        assertNull(activity.gate)
    }
}
