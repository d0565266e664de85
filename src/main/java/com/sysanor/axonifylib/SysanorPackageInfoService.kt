package com.sysanor.axonifylib

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * Provides the package information required by the Sysanor API.
 */
object SysanorPackageInfoService {
    /**
     * Gets the package info (i.e. packageName and install/update time) of the app.
     *
     * @param context Context The context to use to get package installation information.
     * @return The package info.
     */
    @JvmStatic
    fun getInfo(context: Context): SysanorPackageInfo {
        val builder = SysanorPackageInfo.Builder()
        builder.withPackageName(context.packageName)

        // If the lookup fails, both times stay 0 while the package name is still set, so callers
        // get zeros rather than an error.
        getPackageInfo(context)?.let {
            builder.withFirstInstallTimeMillis(it.firstInstallTime)
            builder.withLastUpdateTimeMillis(it.lastUpdateTime)
        }

        return builder.build()
    }

    /**
     * Helper function to get the packageInfo.
     * @return the packageInfo. returns null if the package could not be found.
     */
    @JvmStatic
    fun getPackageInfo(context: Context): PackageInfo? {
        return try {
            // Flags 0 asks for no optional data; only the install and update times are read.
            // NameNotFoundException becomes null.
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
