package tv.vhx.ui.subscription

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * A focusable row of the TV access screens: a title, plus an input field when the layout gives it an
 * `android:inputType`, or a check box (labelled by the title) when it is `android:checkable`.
 * Otherwise it is a plain button whose [text] is its title.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val inputEditText = EditText(context)
    private val titleView: TextView
    private val isInput: Boolean

    /** When false, clicks go to the row (which may open an input dialog). */
    var isEditable = false
        set(value) {
            field = value
            inputEditText.isFocusable = value
            inputEditText.isFocusableInTouchMode = value
            inputEditText.isClickable = value
            inputEditText.isLongClickable = value
        }

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        setBackgroundResource(R.drawable.tv_ias_action_view_background)
        val a = context.obtainStyledAttributes(attrs, R.styleable.TvIasActionView)
        // The row takes the clicks; the check box only shows the state performClick toggles.
        titleView = if (a.getBoolean(R.styleable.TvIasActionView_android_checkable, false)) {
            CheckBox(context).apply { isClickable = false; isFocusable = false }
        } else {
            TextView(context)
        }
        titleView.text = a.getText(R.styleable.TvIasActionView_android_text)
        inputEditText.inputType = a.getInt(R.styleable.TvIasActionView_android_inputType, InputType.TYPE_NULL)
        a.recycle()
        isInput = inputEditText.inputType != InputType.TYPE_NULL
        val white = ContextCompat.getColor(context, R.color.white)
        titleView.setTextColor(white)
        inputEditText.setTextColor(white)
        addView(titleView)
        if (isInput) addView(inputEditText)
        isEditable = false
    }

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    /** The typed value of an input row; the title of any other row. */
    val text: String? get() = if (isInput) inputEditText.text.toString() else title

    val isChecked: Boolean get() = (titleView as? CheckBox)?.isChecked ?: false

    fun setChecked(checked: Boolean) {
        (titleView as? CheckBox)?.isChecked = checked
    }

    override fun performClick(): Boolean {
        (titleView as? CheckBox)?.toggle()
        return super.performClick()
    }
}
