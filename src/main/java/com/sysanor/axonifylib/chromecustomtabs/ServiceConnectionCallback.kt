/*
 * Callback reporting when a Custom Tabs client becomes available or is lost.
 */
package com.sysanor.axonifylib.chromecustomtabs

import androidx.browser.customtabs.CustomTabsClient

interface ServiceConnectionCallback {
    fun onServiceConnected(client: CustomTabsClient)
    fun onServiceDisconnected()
}
