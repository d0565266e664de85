package com.sysanor.base

import android.app.Activity
import android.graphics.Color
import android.os.Build

import androidx.annotation.ColorInt
import androidx.core.view.WindowCompat

/**
 * Lets content draw behind the status bar and picks light or dark icons from the background
 * colour.
 */
fun Activity.styleStatusBar(@ColorInt backgroundColor: Int) {
    if (window == null) return

    // Allow content to draw behind system bars
    WindowCompat.setDecorFitsSystemWindows(window, false)

    // Set status bar icon color (dark or light)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = isLightColor(backgroundColor)

    // Below API 23 light icons are unavailable, so light backgrounds get a dark overlay
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        val defaultColor = Color.parseColor("#40000000") // 25% semi-transparent dark overlay
        // Light icons cannot be requested before API 23, so light backgrounds get a dark overlay
        // to keep the icons readable.
        window.statusBarColor = if (isLightColor(backgroundColor)) defaultColor else Color.TRANSPARENT
    } else {
        // Fully transparent for edge-to-edge on API >= 23
        window.statusBarColor = Color.TRANSPARENT
    }
}

/**
 * Weighted luminance from 0 to 1, compared against 0.7. Pure yellow gives (0.299·255 +
 * 0.587·255)/255 ≈ 0.886, which counts as light. Pure green gives 0.587, which counts as dark.
 */
private fun isLightColor(color: Int): Boolean =
    (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 >= 0.7
