/*
 * Runs a parental gate quiz as a step fragment: a random question from XML is shown with four
 * shuffled options, and picking the right one updates ParentalGateInteractor and sends ALL_SET. A
 * wrong pick is reported to ParentalGateInteractor.onWrongAnswer. Countdown values from
 * ParentalGateInteractor.timerLiveData then drive the layout: any non-zero count hides the quiz,
 * and zero enables the try-again button. Try again restores the quiz with a different question.
 * The view binding exists only between onCreateView and onDestroyView.
 */
package tv.vhx.routing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import java.util.Collections
import java.util.Random
import tv.vhx.R
import tv.vhx.databinding.FragmentTvParentalGateBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.XMLParserHelper

class TVParentalStepGate : StepFragment(), View.OnClickListener {

    // View binding.
    private var _binding: FragmentTvParentalGateBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    // Question.
    private var parentalGateQuestionsList: List<XMLParserHelper.ParentalGateQuestions>? = null
    /**
     * The question on screen now; updateViews compares new picks against it so the same question
     * is not shown twice in a row.
     */
    private var currentQuestion: XMLParserHelper.ParentalGateQuestions? = null
    override fun inflate(
        inflater: LayoutInflater,
        @LayoutRes layoutId: Int,
        container: ViewGroup?,
    ): View {
        // Ignores the layoutId it is given and always passes the parental gate layout.
        return super.inflate(inflater, R.layout.fragment_tv_parental_gate, container)
    }

    override fun createContentView(container: ViewGroup?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment framework attaches the returned root to the
        // container itself.
        _binding = FragmentTvParentalGateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views so the fragment does not hold them after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listener to the CountDownTimer.
        ParentalGateInteractor.timerLiveData.observe(viewLifecycleOwner) { seconds ->
            updateTextViewTime(seconds)
            // Zero means the countdown has ended; the isEnabled check means try-again takes focus
            // only once, even if 0 arrives more than once.
            if (seconds == 0) {
                if (!binding.tryAgainButton.isEnabled) {
                    binding.tryAgainButton.isEnabled = true
                    binding.tryAgainButton.requestFocus()
                }
                binding.tryAgainTextView.visibility = View.GONE
            } else {
                // Every non-zero tick reapplies the wrong-answer layout, which also keeps
                // try-again disabled until the count reaches 0.
                setWrongAnswerLayout(true)
            }
        }

        // Set Listeners to buttons.
        binding.option01Button.setOnClickListener(this)
        binding.option02Button.setOnClickListener(this)
        binding.option03Button.setOnClickListener(this)
        binding.option04Button.setOnClickListener(this)
        binding.tryAgainButton.setOnClickListener(this)

        // Get parental gate questions from xml.
        parentalGateQuestionsList = if (context != null) XMLParserHelper.getParentalGateQuestionsFromXML(context!!) else null

        // Update views.
        updateViews()
    }

    /**
     * Updates the views with the next question.
     */
    private fun updateViews() {
        if (parentalGateQuestionsList != null) {
            val random = Random()
            // Draws an index in 0 until size; an empty list makes nextInt throw.
            val newQuestion = parentalGateQuestionsList!![random.nextInt(parentalGateQuestionsList!!.size)]
            if (newQuestion != null) {
                // Draws again when the pick equals the question already shown, so consecutive
                // questions differ.
                if (currentQuestion == newQuestion) {
                    updateViews()
                } else {
                    currentQuestion = newQuestion
                    // Saves the correct option text before the in-place shuffle reorders the
                    // options; a null index falls back to option 0.
                    val correctAnswer = newQuestion.options[newQuestion.correctAnswerIndex ?: 0]
                    Collections.shuffle(newQuestion.options)
                    // Finds the index again after the shuffle. For example, options [A,B,C,D] with
                    // index 1 (B) shuffled to [D,A,B,C] give index 2. indexOf returns the first
                    // match, so duplicate texts resolve to the earliest one.
                    newQuestion.correctAnswerIndex = newQuestion.options.indexOf(correctAnswer)
                    binding.tvQuestion.text = newQuestion.question
                    // Needs at least four options: fewer throws, and any beyond four are not
                    // shown.
                    binding.option01Button.title = newQuestion.options[0]
                    binding.option02Button.title = newQuestion.options[1]
                    binding.option03Button.title = newQuestion.options[2]
                    binding.option04Button.title = newQuestion.options[3]
                }
            }
        }
    }

    private fun updateTextViewTime(seconds: Int) {
        var text: String? = null
        // A positive count shows a message formatted with the seconds left; zero or less shows the
        // plain try-again text.
        if (seconds > 0) {
            text = activity?.getString(R.string.general_parental_gate_try_again_text, seconds)
        } else {
            text = activity?.getString(R.string.general_try_again_button)
        }
        binding.tryAgainTextView.text = text
        // Made visible on every tick; at 0 the timer observer hides it right after this call.
        binding.tryAgainTextView.visibility = View.VISIBLE
    }

    /**
     * Logic to check for the correct answer to the question.
     * @param value Content of the [View] selected by the user.
     */
    private fun checkAnswer(value: String?) {
        // Does nothing until a question with a known correct index is on screen.
        if (currentQuestion != null && currentQuestion!!.correctAnswerIndex != null) {
            val index = currentQuestion!!.correctAnswerIndex
            val correctResponse = currentQuestion!!.options[index!!]
            if (value == correctResponse) {
                // Copies the last posted result with isCorrect set; if nothing was posted before,
                // result is null and null is posted.
                val result = ParentalGateInteractor.answerResultLiveData.value?.copy(isCorrect = true)
                ParentalGateInteractor.answerResultLiveData.postValue(result)
                ParentalGateInteractor.onCorrectAnswer()
                sendStepEvent(GateFragment.ALL_SET)

            } else {
                ParentalGateInteractor.onWrongAnswer()
            }
        }
    }

    /**
     * Displays or hides the views related to the "wrong answer" message.
     * @param show If it should be shown or not.
     */
    private fun setWrongAnswerLayout(show: Boolean) {
        // With show true, the question and the four options are hidden, and try-again and the
        // wrong-answer container are shown; false reverses this.
        binding.tvAskYourParents.visibility = if (show) View.GONE else View.VISIBLE
        binding.tvQuestion.visibility = if (show) View.GONE else View.VISIBLE
        binding.option01Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option02Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option03Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.option04Button.visibility = if (show) View.GONE else View.VISIBLE
        binding.tryAgainButton.visibility = if (show) View.VISIBLE else View.GONE
        binding.wrongAnswerContainer.visibility = if (show) View.VISIBLE else View.GONE
        // Try-again is disabled in both cases; only the timer observer enables it again, at 0.
        binding.tryAgainButton.isEnabled = false
    }

    override fun onClick(v: View?) {
        // Clicks from views that are not TvIasActionView are ignored.
        val iasActionView = v as? TvIasActionView
        if (iasActionView != null) {
            // Try-again restores the quiz and draws a new question; any other button's text is
            // checked as an answer.
            if (iasActionView.id == R.id.try_again_button) {
                setWrongAnswerLayout(false)
                updateViews()
            } else {
                checkAnswer(iasActionView.text)
            }
        }
    }
}
