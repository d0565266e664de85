package com.sysanor.axonifylib.chromecustomtabs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Keeps a connection to the Custom Tabs service of a browser while the activity is started, and
 * opens URLs in a Custom Tab of that browser.
 */
class CustomTabActivityHelper : ServiceConnectionCallback {
    private var client: CustomTabsClient? = null
    private var connection: CustomTabsServiceConnection? = null

    /**
     * The session of the connected browser, or null while none is connected.
     */
    var session: CustomTabsSession? = null
        get() {
            if (field == null) field = client?.newSession(null)
            return field
        }
        private set

    fun bindCustomTabsService(activity: Activity) {
        if (connection != null) return
        val packageName = CustomTabsClient.getPackageName(activity, null) ?: return
        val newConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) =
                onServiceConnected(client)

            override fun onServiceDisconnected(name: ComponentName) = onServiceDisconnected()
        }
        if (CustomTabsClient.bindCustomTabsService(activity, packageName, newConnection)) {
            connection = newConnection
        }
    }

    fun unbindCustomTabsService(activity: Activity) {
        connection?.let { activity.unbindService(it) }
        connection = null
        onServiceDisconnected()
    }

    override fun onServiceConnected(client: CustomTabsClient) {
        this.client = client
        client.warmup(0L)
    }

    override fun onServiceDisconnected() {
        client = null
        session = null
    }

    companion object {
        /**
         * The Custom Tabs extra that names a service the browser binds to keep this app alive.
         */
        private const val EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE"

        /**
         * Opens [uri] in a Custom Tab of a browser that supports them, or else calls [fallback].
         */
        @JvmStatic
        fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: () -> Unit) {
            val packageName = CustomTabsClient.getPackageName(activity, null)
            if (packageName == null) {
                fallback()
                return
            }
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.intent.putExtra(
                EXTRA_KEEP_ALIVE,
                Intent().setClassName(activity.packageName, KeepAliveService::class.java.name)
            )
            customTabsIntent.launchUrl(activity, uri)
        }
    }
}
