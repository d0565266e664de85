/*
 * Builds a full-width panel that shows one block of text on the tooltip background colour. Each
 * constructor runs initComponents, which inflates the layout into this view and binds textView, so
 * setText works only once construction has finished.
 */
package com.sysanor.axonifylib.migration

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.axonifylib.R

class MigrationInstructionsView : ConstraintLayout {

    private lateinit var textView: TextView

    constructor(context: Context) : super(context) {
        initComponents()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initComponents()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initComponents()
    }

    constructor(context: Context, text: String) : super(context) {
        initComponents()
        // The text is set only after initComponents, because textView is lateinit and reading it
        // earlier would throw.
        setText(text)
    }

    /**
     * Helper method used to inflate and initialize the component. It should only be called once per component instance.
     */
    private fun initComponents() {
        LayoutInflater.from(context).inflate(R.layout.migration_instructions_view, this)

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The 20 dp is converted to pixels so the padding scales with screen density.
        SysanorLibUtils.getPixelsFromDp(20).let { paddingValue ->
            setPadding(paddingValue, paddingValue, paddingValue, paddingValue)
        }
        resources.getColor(R.color.tooltip_background).let { backgroundColor ->
            setBackgroundColor(backgroundColor)
            textView = findViewById<TextView>(R.id.migration_instructions_view_textview).apply {
                // Black or white is chosen from the background colour, so the text stays readable
                // if the tooltip colour resource changes.
                setTextColor(SysanorLibUtils.getContrastingBlackOrWhiteFromColour(backgroundColor))
                textSize = 16F
            }
        }
    }

    /**
     * Set the text to display at the tooltip.
     */
    fun setText(text: String?) {
        // A null value leaves the text view empty.
        textView.text = text
    }
}
