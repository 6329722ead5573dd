/*
 * Runs a parental-gate step. It loads questions from XML, shows one at random with its options
 * shuffled onto four buttons, and checks the tapped button's text against the option at the
 * correct index. The timer LiveData of ParentalGateInteractor drives the locked state. While its
 * seconds are above zero the question is hidden and the try-again label counts down. At zero the
 * label becomes tappable and brings a new question. A correct answer marks the interactor's
 * current result correct, calls onCorrectAnswer and sends ALL_SET as the step event.
 */
package tv.vhx.routing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.databinding.FragmentParentalGateBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.XMLParserHelper

/**
 * The phone's parental gate step: a random question with four options. A correct answer passes the
 * gate; a wrong one locks it for a countdown, after which "try again" shows another question.
 */
class ParentalStepGate : StepFragment() {

    /**
     * Set only between onCreateView and onDestroyView. Every method returns early while it is
     * null.
     */
    private var binding: FragmentParentalGateBinding? = null
    private var questions: List<XMLParserHelper.ParentalGateQuestions> = emptyList()
    /**
     * The question on screen. It is null until the first showNextQuestion.
     */
    private var question: XMLParserHelper.ParentalGateQuestions? = null

    /**
     * Fixed order of the four buttons, matched by index to the shuffled options.
     */
    private val FragmentParentalGateBinding.options
        get() = listOf(option01Button, option02Button, option03Button, option04Button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentParentalGateBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun createContentView(container: ViewGroup?) {
        // Without a view there is nothing to wire.
        val binding = binding ?: return
        // The answer is the button's text, so answers are compared as strings, not by position.
        binding.options.forEach { button -> button.setOnClickListener { checkAnswer(button.text.toString()) } }
        binding.tryAgainTextView.setOnClickListener {
            showWrongAnswer(false)
            showNextQuestion()
        }
        // Observed with the view lifecycle, so updates stop when the view goes. With 5 the label
        // shows the countdown with 5, is disabled, and the wrong-answer panel shows. With 0 it
        // shows the plain try-again text and is enabled, and the panel stays until tapped.
        ParentalGateInteractor.timerLiveData.observe(viewLifecycleOwner) { seconds ->
            binding.tryAgainTextView.text = if (seconds > 0) {
                getString(R.string.general_parental_gate_try_again_text, seconds)
            } else {
                getString(R.string.general_try_again_button)
            }
            binding.tryAgainTextView.isEnabled = seconds == 0
            if (seconds > 0) showWrongAnswer(true)
        }
        // A null parse result becomes an empty list, and then showNextQuestion shows nothing.
        questions = XMLParserHelper.getParentalGateQuestionsFromXML(requireContext()).orEmpty()
        showNextQuestion()
    }

    /** A random question other than the current one, its options in random order. */
    private fun showNextQuestion() {
        val binding = binding ?: return
        // Picks among questions other than the current one. With a single question it repeats that
        // one, and with none and no current question the screen is left unchanged.
        val next = questions.filter { it != question }.randomOrNull() ?: question ?: return
        question = next
        binding.tvQuestion.text = next.question
        val options = next.options.shuffled()
        // With fewer than four options, getOrNull gives the extra buttons null text.
        binding.options.forEachIndexed { index, button -> button.text = options.getOrNull(index) }
    }

    private fun checkAnswer(answer: String) {
        val question = question ?: return
        // A null or out-of-range correctAnswerIndex yields null, which no button text equals, so
        // every answer then counts as wrong.
        if (answer != question.correctAnswerIndex?.let { question.options.getOrNull(it) }) {
            ParentalGateInteractor.onWrongAnswer()
            return
        }
        // Only an existing result is copied with isCorrect set. postValue delivers it later, on
        // the main thread.
        ParentalGateInteractor.answerResultLiveData.value?.let {
            ParentalGateInteractor.answerResultLiveData.postValue(it.copy(isCorrect = true))
        }
        ParentalGateInteractor.onCorrectAnswer()
        sendStepEvent(GateFragment.ALL_SET)
    }

    private fun showWrongAnswer(show: Boolean) {
        val binding = binding ?: return
        (binding.options + binding.tv01 + binding.tvQuestion).forEach { it.isVisible = !show }
        binding.wrongAnswerContainer.isVisible = show
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding makes later callbacks return early instead of touching a destroyed
        // view.
        binding = null
    }
}
