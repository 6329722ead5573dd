package tv.vhx.dialog

import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

/** A blocking spinner shown while something loads; [dismiss] removes it. */
class LoadingDialog(context: Context) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(context))
    }

    companion object {
        /** Creates and shows a loading dialog; it cannot be cancelled by the user. */
        fun show(context: Context): LoadingDialog = LoadingDialog(context).apply {
            setCancelable(false)
            show()
        }
    }
}
