/*
 * Resolves the tenant name by priority: managed app config on API 23+, then a non-empty static
 * string resource, then the value saved in DataStore, otherwise null. Saving and clearing touch
 * only the DataStore value, so they never override a managed or static tenant.
 */
package com.sysanor.base

import android.content.Context
import android.os.Build

import com.sysanor.sysanor.R
import com.sysanor.axonifylib.mdm.AppConfigParser

import java.util.Objects

object TenantManager {
    @JvmStatic
    fun getCurrentTenant(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasManagedTenant(context))
            // hasManagedTenant has just confirmed a non-empty value; the config is read again here
            // and requireNonNull asserts it.
            return Objects.requireNonNull<String?>(AppConfigParser.getAppConfigTenant(context))
        if (hasStaticTenant(context))
            return context.getString(R.string.static_tenant)
        if (hasSavedTenant(context))
            return DataStore.getTenantName(context)
        return null
    }

    @JvmStatic
    fun saveTenant(context: Context, tenantName: String) {
        DataStore.setTenantName(context, tenantName)
    }

    @JvmStatic
    fun clearSavedTenant(context: Context) {
        DataStore.clearTenant(context)
    }

    @JvmStatic
    fun hasStaticTenant(context: Context): Boolean {
        // An empty resource string means the build has no static tenant.
        return context.getString(R.string.static_tenant).isNotEmpty()
    }

    @JvmStatic
    fun hasSavedTenant(context: Context): Boolean {
        return !DataStore.getTenantName(context).isNullOrEmpty()
    }

    @JvmStatic
    fun hasManagedTenant(context: Context): Boolean {
        // Below API 23 managed config is never consulted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            !AppConfigParser.getAppConfigTenant(context).isNullOrEmpty()
        }
    }
}
