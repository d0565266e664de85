/*
 * Wipes the WebView cache, cookies and web storage on every process start. It then seeds a tenant
 * from the tenant_prefill string resource when no tenant is saved yet.
 */
package com.sysanor.base

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.sysanor.sysanor.R

class SysanorApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        WebView(this).clearCache(true)
        CookieManager.getInstance().removeAllCookies(null)

        WebStorage.getInstance().deleteAllData()

        val currentTenant = TenantManager.getCurrentTenant(this)
        val tenantPrefill = getString(R.string.tenant_prefill)
        // A tenant that is already saved is never overwritten by the prefill.
        if (currentTenant == null && tenantPrefill.isNotBlank()) {
            TenantManager.saveTenant(this, tenantPrefill)
        }
    }
}
