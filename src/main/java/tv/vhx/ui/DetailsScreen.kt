/*
 * Shared base for details screens. The layout has title, subtitle, description, a message and a
 * try-again button. load shows a loading message, runs the subclass's details() on the io
 * scheduler, and then shows either the texts or the connection error on the main thread. Only that
 * error shows try again. One load is tracked at a time and disposed when the view is destroyed.
 */
package tv.vhx.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R

/** A details screen (layout fragment_details): what [details] loads, or a message (with try again on error). */
abstract class DetailsScreen : BaseFragment() {

    /**
     * The current details request, replaced by every load.
     */
    private var loading: Disposable? = null

    /** Title, subtitle and description of the item named by the arguments. */
    protected abstract fun details(): Single<List<String?>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Try again reruns the whole load.
        view.findViewById<View>(R.id.details_try_again).setOnClickListener { load() }
        // Loading starts as soon as the view exists.
        load()
    }

    /**
     * Stops a running load, so no result lands on a destroyed view.
     */
    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }

    /**
     * Works on the view found at the start, and does nothing when there is none.
     */
    protected fun load() {
        val view = view ?: return
        // Clears the old texts and shows the loading message while the request runs.
        show(view, emptyList(), R.string.general_loading_text)
        // Drops any earlier request, so only the latest result is shown.
        loading?.dispose()
        // A success shows the texts with no message. An error shows only the connection message.
        loading = details().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(view, it, 0) }, { show(view, emptyList(), R.string.general_errors_generic_check_connection_error) })
    }

    /** Shows [message] under the details; 0 hides it. */
    protected fun showMessage(message: Int, view: View? = this.view) {
        // Does nothing when the view or the message view is missing.
        view?.findViewById<TextView>(R.id.details_message)?.apply {
            // The old text is left in place when hiding.
            if (message != 0) setText(message)
            isVisible = message != 0
        }
    }

    /**
     * Shows texts and a message together. A message of 0 hides the message view.
     */
    private fun show(view: View, texts: List<String?>, message: Int) {
        // Texts map by index to title, subtitle and description.
        listOf(R.id.details_title, R.id.details_subtitle, R.id.details_description).forEachIndexed { i, id ->
            view.findViewById<TextView>(id).apply {
                // A short list leaves the later views empty.
                text = texts.getOrNull(i)
                // A null or empty text hides its view.
                isVisible = !text.isNullOrEmpty()
            }
        }
        showMessage(message, view)
        // Try again appears only with this exact error message, not with loading or success.
        view.findViewById<View>(R.id.details_try_again).isVisible = message == R.string.general_errors_generic_check_connection_error
    }
}
