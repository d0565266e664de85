package com.sysanor.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Binder
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a browser app, which Robolectric lacks: registers with Robolectric's package
 * manager a package whose activity is an app browser that views http and https links and, when
 * asked, a Custom Tabs service. Nothing runs in it; the intents sent to it are read from
 * Robolectric's record of started activities.
 */
object Browser {
    const val PACKAGE = "org.example.browser"
    private val activity = ComponentName(PACKAGE, "$PACKAGE.BrowserActivity")
    private val customTabsService = ComponentName(PACKAGE, "$PACKAGE.CustomTabsService")

    @JvmStatic
    fun install(context: Context, withCustomTabs: Boolean) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        // The launcher entry that a browser selector (MAIN, APP_BROWSER) finds.
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_BROWSER)
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        if (withCustomTabs) {
            packageManager.addServiceIfNotPresent(customTabsService)
            packageManager.addIntentFilterForService(
                customTabsService,
                IntentFilter("android.support.customtabs.action.CustomTabsService")
            )
            // A bound service that accepts every call and does nothing.
            shadowOf(context.applicationContext as Application)
                .setComponentNameAndServiceForBindService(customTabsService, Binder())
        }
    }
}
