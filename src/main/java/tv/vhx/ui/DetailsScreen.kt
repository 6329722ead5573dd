package tv.vhx.ui

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R

/**
 * The views of layout fragment_details: title, subtitle and description of one item, or a
 * message (loading / error) with a try-again button that calls [onTryAgain].
 */
class DetailsScreen(view: View, onTryAgain: () -> Unit) {

    private val title: TextView = view.findViewById(R.id.details_title)
    private val subtitle: TextView = view.findViewById(R.id.details_subtitle)
    private val description: TextView = view.findViewById(R.id.details_description)
    private val message: TextView = view.findViewById(R.id.details_message)
    private val tryAgain: View = view.findViewById<View>(R.id.details_try_again).apply {
        setOnClickListener { onTryAgain() }
    }

    fun showLoading() = showMessage(R.string.general_loading_text, canRetry = false)

    fun showError() = showMessage(R.string.general_errors_generic_check_connection_error, canRetry = true)

    fun show(titleText: String?, subtitleText: String?, descriptionText: String?) {
        message.isVisible = false
        tryAgain.isVisible = false
        title.text = titleText
        title.isVisible = true
        subtitle.text = subtitleText
        subtitle.isVisible = !subtitleText.isNullOrEmpty()
        description.text = descriptionText
        description.isVisible = !descriptionText.isNullOrEmpty()
    }

    private fun showMessage(text: Int, canRetry: Boolean) {
        listOf(title, subtitle, description).forEach { it.isVisible = false }
        message.setText(text)
        message.isVisible = true
        tryAgain.isVisible = canRetry
    }
}
