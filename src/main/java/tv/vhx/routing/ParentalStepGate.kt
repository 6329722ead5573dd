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

    private var gateBinding: FragmentParentalGateBinding? = null
    private var questions: List<XMLParserHelper.ParentalGateQuestions>? = null
    private var question: XMLParserHelper.ParentalGateQuestions? = null
    private var correctAnswer: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentParentalGateBinding.inflate(inflater, container, false)
        gateBinding = binding
        return binding.root
    }

    /** The binding's layout is the whole step: this wires its options and the countdown. */
    override fun createContentView(container: ViewGroup?) {
        val binding = gateBinding ?: return
        val optionButtons = listOf(binding.option01Button, binding.option02Button, binding.option03Button, binding.option04Button)
        optionButtons.forEach { button -> button.setOnClickListener { checkAnswer(button.text.toString()) } }
        binding.tryAgainTextView.setOnClickListener {
            showWrongAnswer(false)
            showNextQuestion()
        }
        ParentalGateInteractor.timerLiveData.observe(viewLifecycleOwner) { seconds ->
            binding.tryAgainTextView.text = if (seconds > 0) {
                getString(R.string.general_parental_gate_try_again_text, seconds)
            } else {
                getString(R.string.general_try_again_button)
            }
            binding.tryAgainTextView.isEnabled = seconds == 0
            if (seconds > 0) showWrongAnswer(true)
        }
        questions = XMLParserHelper.getParentalGateQuestionsFromXML(requireContext())
        showNextQuestion()
    }

    /** Shows a random question other than the current one, its options in random order. */
    private fun showNextQuestion() {
        val binding = gateBinding ?: return
        val all = questions ?: return
        val next = all.filter { it != question }.randomOrNull() ?: all.random()
        question = next
        correctAnswer = next.correctAnswerIndex?.let { next.options.getOrNull(it) }
        binding.tvQuestion.text = next.question
        val options = next.options.shuffled()
        listOf(binding.option01Button, binding.option02Button, binding.option03Button, binding.option04Button)
            .forEachIndexed { index, button -> button.text = options.getOrNull(index) }
    }

    private fun checkAnswer(answer: String) {
        if (correctAnswer == null) return
        if (answer == correctAnswer) {
            ParentalGateInteractor.answerResultLiveData.value?.let {
                ParentalGateInteractor.answerResultLiveData.postValue(it.copy(isCorrect = true))
            }
            ParentalGateInteractor.onCorrectAnswer()
            sendStepEvent(GateFragment.ALL_SET)
        } else {
            ParentalGateInteractor.onWrongAnswer()
        }
    }

    private fun showWrongAnswer(show: Boolean) {
        val binding = gateBinding ?: return
        binding.tv01.isVisible = !show
        binding.tvQuestion.isVisible = !show
        listOf(binding.option01Button, binding.option02Button, binding.option03Button, binding.option04Button)
            .forEach { it.isVisible = !show }
        binding.wrongAnswerContainer.isVisible = show
    }

    override fun onDestroyView() {
        super.onDestroyView()
        gateBinding = null
    }
}
