package tv.vhx.tv

import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R

/** A screen on the shared layout; its requests end with its view. */
abstract class TvScreenFragment : Fragment(R.layout.fragment_tv_screen) {

    protected val disposables = CompositeDisposable()

    /**
     * Valid only while the view exists; requireView throws otherwise.
     */
    protected fun text(id: Int): TextView = requireView().findViewById(id)

    override fun onDestroyView() {
        // clear, not dispose, so the next view can subscribe again.
        disposables.clear()
        super.onDestroyView()
    }
}
