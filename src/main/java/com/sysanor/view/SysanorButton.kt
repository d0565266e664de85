package com.sysanor.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.sysanor.sysanor.R
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.base.MeasurementUtils

/**
 * A regular button that selectively applies Sysanor styling.
 */
class SysanorButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatButton(context, attrs, defStyle) {

    private companion object {

        private const val CORNER_RADIUS_DP = 5
        private const val TEXT_SIZE_SP = 16
        /**
         * This multiplies the colour's existing alpha and truncates. For example, an opaque 255
         * times 0.5 gives 127.
         */
        private const val DISABLED_ALPHA = 0.5
        private const val PRESSED_ALPHA = 0.75
        private const val PADDING_START_DP = 16
        private const val PADDING_TOP_DP = 8
        private const val PADDING_END_DP = 16
        private const val PADDING_BOTTOM_DP = 8

        /**
         * The negated pressed state makes this set match only while enabled and not pressed. Both
         * the background list and the text colour list rely on that.
         */
        private val ENABLED_STATE_SET = intArrayOf(
            android.R.attr.state_enabled, -android.R.attr.state_pressed)

        private val PRESSED_STATE_SET = intArrayOf(
            android.R.attr.state_enabled, android.R.attr.state_pressed)

        private val DISABLED_STATE_SET = intArrayOf(-android.R.attr.state_enabled)
    }

    init {
        // This runs after the superclass constructor has applied the XML attributes, so it
        // replaces any background, text colour, gravity, size or padding set there.
        initComponents()
    }

    private fun initComponents() {
        val colorPrimaryValue = ContextCompat.getColor(context, R.color.buttonBackground)
        // Black or white is picked to contrast with the background. The same colour, with reduced
        // alpha, is also used for the pressed and disabled text.
        val contrastingBlackOrWhite = SysanorLibUtils.getContrastingBlackOrWhiteFromColour(colorPrimaryValue)

        // The three backgrounds share one base colour and differ only in alpha.
        setBackgroundDrawable(createBackgroundStateList(
            backgroundDrawable(colorPrimaryValue),
            backgroundDrawable(colorPrimaryValue.changeOpacity(PRESSED_ALPHA)),
            backgroundDrawable(colorPrimaryValue.changeOpacity(DISABLED_ALPHA))
        ))
        gravity = Gravity.CENTER
        setTextColor(createTextColorStateList(contrastingBlackOrWhite))
        // The plain float setter treats the value as sp.
        textSize = TEXT_SIZE_SP.toFloat()
        setPadding(
            MeasurementUtils.getDpValueAsInt(PADDING_START_DP),
            MeasurementUtils.getDpValueAsInt(PADDING_TOP_DP),
            MeasurementUtils.getDpValueAsInt(PADDING_END_DP),
            MeasurementUtils.getDpValueAsInt(PADDING_BOTTOM_DP)
        )
    }

    /**
     * Returns the [backgroundColor] as a [Drawable] for rounded corners and with the given [backgroundColor].
     */
    private fun backgroundDrawable(backgroundColor: Int): Drawable = GradientDrawable().apply {
        // The dp value is converted to whole pixels before becoming the float radius.
        cornerRadius = MeasurementUtils.getDpValueAsInt(CORNER_RADIUS_DP).toFloat()
        setColor(backgroundColor)
    }

    /**
     * Base on a predetermined [multiplier], modifies the opacity of a base [Int] colour.
     */
    private fun Int.changeOpacity(multiplier: Double) = Color.argb(
        (Color.alpha(this) * multiplier).toInt(),
        Color.red(this),
        Color.green(this),
        Color.blue(this)
    )

    /**
     * Returns a [StateListDrawable] allowing for control of the drawable of the [Drawable] resources according
     * to the current state of the view.
     */
    private fun createBackgroundStateList(
        normalBackground: Drawable,
        pressedBackground: Drawable,
        disabledBackground: Drawable
    ) = StateListDrawable().apply {
        // A StateListDrawable uses the first entry that matches. The normal entry excludes the
        // pressed state, so pressed views reach the second entry rather than being caught here.
        addState(ENABLED_STATE_SET, normalBackground)
        addState(PRESSED_STATE_SET, pressedBackground)
        addState(DISABLED_STATE_SET, disabledBackground)
    }

    /**
     * Returns a [ColorStateList] allowing for control of the text color for the associated view depending on the
     * state of the view.
     */
    private fun createTextColorStateList(textColor: Int) = ColorStateList(
        arrayOf(ENABLED_STATE_SET, PRESSED_STATE_SET, DISABLED_STATE_SET),
        intArrayOf(textColor, textColor.changeOpacity(PRESSED_ALPHA), textColor.changeOpacity(DISABLED_ALPHA))
    )
}
