package tv.vhx.ui.subscription

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import tv.vhx.R

/**
 * A focusable row of the TV access screens: a title, plus an input field when the layout gives it an
 * `android:inputType`, or a check box (the title is its label) when it is `android:checkable`.
 * Without either it is a plain button whose [text] is its title.
 */
class TvIasActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    val inputEditText: EditText = EditText(context)
    private val titleView: TextView
    private val isInput: Boolean

    /**
     * Whether the input field takes focus and typing itself; when false it only shows the value
     * and clicks go to the row (which may open an input dialog).
     */
    var isEditable: Boolean = false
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

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.TvIasActionView)
        val inputType = attributes.getInt(R.styleable.TvIasActionView_android_inputType, InputType.TYPE_NULL)
        val checkable = attributes.getBoolean(R.styleable.TvIasActionView_android_checkable, false)
        // The row takes the clicks, so the check box only shows the state that performClick toggles.
        titleView = if (checkable) CheckBox(context).apply { isClickable = false; isFocusable = false } else TextView(context)
        titleView.text = attributes.getText(R.styleable.TvIasActionView_android_text)
        isInput = inputType != InputType.TYPE_NULL
        inputEditText.inputType = inputType
        inputEditText.hint = attributes.getText(R.styleable.TvIasActionView_android_hint)
        attributes.recycle()

        val white = ContextCompat.getColor(context, R.color.white)
        titleView.setTextColor(white)
        inputEditText.setTextColor(white)
        inputEditText.setHintTextColor(ContextCompat.getColor(context, R.color.white_70))
        inputEditText.isVisible = isInput
        addView(titleView)
        addView(inputEditText)
        isEditable = false
    }

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    /** The typed value of an input row; the title of any other row. */
    var text: String?
        get() = if (isInput) inputEditText.text.toString() else title
        set(value) {
            if (isInput) inputEditText.setText(value) else title = value
        }

    val isChecked: Boolean
        get() = (titleView as? CheckBox)?.isChecked ?: false

    fun setChecked(checked: Boolean) {
        (titleView as? CheckBox)?.isChecked = checked
    }

    override fun performClick(): Boolean {
        (titleView as? CheckBox)?.toggle()
        return super.performClick()
    }
}
