package tv.vhx.util

import android.content.Context
import org.xmlpull.v1.XmlPullParser
import tv.vhx.R

/** Reads the app's XML resources. */
object XMLParserHelper {

    /** A parental gate question, its answer options and which of them is correct. */
    data class ParentalGateQuestions(
        val question: String,
        val options: MutableList<String>,
        var correctAnswerIndex: Int?,
    )

    /**
     * The questions of res/xml/parental_gate_questions.xml: `<question text="…">` elements holding
     * `<option>` elements, the correct one marked `correct="true"`. Null when the file has none.
     */
    fun getParentalGateQuestionsFromXML(context: Context): List<ParentalGateQuestions>? {
        val questions = mutableListOf<ParentalGateQuestions>()
        val parser = context.resources.getXml(R.xml.parental_gate_questions)
        try {
            var text = ""
            var options = mutableListOf<String>()
            var correctIndex: Int? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "question") {
                    text = parser.getAttributeValue(null, "text").orEmpty()
                    options = mutableListOf()
                    correctIndex = null
                } else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "option") {
                    if (parser.getAttributeValue(null, "correct") == "true") correctIndex = options.size
                    options += parser.nextText().trim()
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "question") {
                    questions += ParentalGateQuestions(text, options, correctIndex)
                }
            }
        } finally {
            parser.close()
        }
        return questions.takeIf { it.isNotEmpty() }
    }
}
