/*
 * Adds FLAG_MUTABLE or FLAG_IMMUTABLE to PendingIntent flags only on Android 12 (API 31) and
 * later, where one is required; older versions get the flags unchanged.
 */
package com.sysanor.base

import android.app.PendingIntent
import android.os.Build

object PendingIntentCompat {
    @JvmStatic
    fun flagMutable(flags: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags or PendingIntent.FLAG_MUTABLE
        } else {
            flags
        }
    }

    @JvmStatic
    fun flagImmutable(flags: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
    }
}
