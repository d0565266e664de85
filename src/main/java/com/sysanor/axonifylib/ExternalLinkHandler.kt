/*
 * Opens links in a Custom Tab built on the helper's session, with the page title shown. If
 * openCustomTab invokes its fallback, the link opens through a plain ACTION_VIEW intent instead.
 */
package com.sysanor.axonifylib

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.sysanor.axonifylib.chromecustomtabs.CustomTabActivityHelper

class ExternalLinkHandler(
    private val activity: Activity, private val mCustomTabActivityHelper: CustomTabActivityHelper,
) {

    fun openExternalLink(uri: Uri) {
        openCustomChromeTab(uri)
    }

    fun openCustomChromeTab(uri: Uri) {
        val builder = CustomTabsIntent.Builder(mCustomTabActivityHelper.session)
        builder.setShowTitle(true)
        val intent = builder.build()
        // The lambda is the fallback that openCustomTab may call to open the link in an external
        // browser.
        CustomTabActivityHelper.openCustomTab(activity, intent, uri) {
            openInExternalBrowser(
                uri
            )
        }
    }

    private fun openInExternalBrowser(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(intent)
    }

    fun doesSupportExternalLinks(): Boolean {
        return true
    }
}
