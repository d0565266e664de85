/*
 * Converts a dp count to pixels with the system display metrics, truncating; e.g. 10 dp at density
 * 2.75 gives 27 px.
 */
package com.sysanor.base

import android.content.res.Resources
import android.util.TypedValue

/**
 * A helper class for measurement units.
 */
object MeasurementUtils {
    @JvmStatic
    fun getDpValueAsInt(dpValue: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue.toFloat(),
            Resources.getSystem().displayMetrics
        ).toInt()
    }
}
