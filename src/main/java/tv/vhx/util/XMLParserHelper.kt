/*
 * Reads parental-gate questions from a bundled XML resource with a pull parser. It builds one
 * record per question element and appends each option to the most recent question.
 */
package tv.vhx.util

import android.content.Context
import org.xmlpull.v1.XmlPullParser
import tv.vhx.R

object XMLParserHelper {

    data class ParentalGateQuestions(
        val question: String,
        val options: MutableList<String>,
        var correctAnswerIndex: Int?,
    )

    /**
     * The `<question text="…">` elements of res/xml/parental_gate_questions.xml with their `<option>`s,
     * the correct one marked `correct="true"`. Null when the file has none.
     */
    fun getParentalGateQuestionsFromXML(context: Context): List<ParentalGateQuestions>? {
        val questions = mutableListOf<ParentalGateQuestions>()
        context.resources.getXml(R.xml.parental_gate_questions).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (parser.name == "question") {
                    questions += ParentalGateQuestions(parser.getAttributeValue(null, "text").orEmpty(), mutableListOf(), null)
                } else if (parser.name == "option") {
                    // Options that come before any question are skipped.
                    val question = questions.lastOrNull() ?: continue
                    // The index is taken before the option is added, so it points at this option;
                    // the third option gets 2. With several correct options the last one wins, and
                    // with none the index stays null.
                    if (parser.getAttributeValue(null, "correct") == "true") question.correctAnswerIndex = question.options.size
                    question.options += parser.nextText().trim()
                }
            }
        }
        return questions.takeIf { it.isNotEmpty() }
    }
}
