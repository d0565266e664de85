/*
 * Sends the openUrl action from the page and checks the intent that the app starts for it, or the
 * urlClosed answer when it starts none. https URLs open in a Custom Tab with the keep-alive extra
 * when the browser supports tabs, and in a plain ACTION_VIEW when it does not. Other schemes get
 * their own intent. nextStartedActivity skips the permission dialog, so only the app's own intent
 * is compared.
 */
package com.sysanor.axonifylib

import android.content.Intent
import com.sysanor.app
import com.sysanor.axonifylib.chromecustomtabs.KeepAliveService
import com.sysanor.lastMessageToPage
import com.sysanor.launchSysanor
import com.sysanor.nextStartedActivity
import com.sysanor.sendFromPage
import com.sysanor.webView
import com.sysanor.stubs.Browser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenUrlTest {
    /**
     * A new activity is launched for each call, so each payload is handled apart from the others.
     */
    private fun openUrl(payload: JSONObject): Intent? {
        val activity = launchSysanor("acme").get()
        activity.sendFromPage("openUrl", payload)
        return nextStartedActivity()
    }

    @Test
    fun httpsOpensACustomTabWithTheKeepAliveServiceWhereTheBrowserHasThem() {
        // Because the browser stub advertises Custom Tabs, the intent must name its package and
        // carry the KEEP_ALIVE extra pointing at KeepAliveService.
        Browser.install(app, withCustomTabs = true)

        val tab = openUrl(JSONObject().put("url", "https://help.example.com/a"))!!

        assertEquals(Browser.PACKAGE, tab.`package`)
        assertEquals("https://help.example.com/a", tab.dataString)
        @Suppress("DEPRECATION")
        val keepAlive = tab.getParcelableExtra<Intent>("android.support.customtabs.extra.KEEP_ALIVE")!!
        assertEquals(KeepAliveService::class.java.name, keepAlive.component!!.className)
    }

    @Test
    fun httpsOpensTheBrowserWhereItHasNoCustomTabs() {
        Browser.install(app, withCustomTabs = false)

        // An upper-case scheme still counts as https, and the URL is passed on unchanged.
        val view = openUrl(JSONObject().put("url", "HTTPS://help.example.com/a"))!!

        assertEquals(Intent.ACTION_VIEW, view.action)
        assertNull(view.`package`)
        assertEquals("HTTPS://help.example.com/a", view.dataString)
    }

    @Test
    fun otherSchemesGoToTheirApps() {
        val mail = openUrl(JSONObject().put("url", "mailto:help@example.com"))!!

        // mailto goes out as ACTION_SENDTO rather than to a browser.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@example.com", mail.dataString)
    }

    @Test
    fun missingOrUnusableUrlsAnswerUrlClosedWithTheirCodes() {
        val activity = launchSysanor("acme").get()

        // A payload with no url key answers with 1000; a URL with no scheme answers with 1001.
        activity.sendFromPage("openUrl", JSONObject().put("link", "https://help.example.com"))
        assertEquals("urlClosed", activity.lastMessageToPage().getString("action"))
        assertEquals(1000, activity.lastMessageToPage().getJSONObject("data").getInt("errorCode"))

        activity.sendFromPage("openUrl", JSONObject().put("url", "help.example.com"))
        assertEquals(1001, activity.lastMessageToPage().getJSONObject("data").getInt("errorCode"))

        // From here, Robolectric fails any start that no activity handles, so mailto now has no
        // app and must also answer with 1001.
        shadowOf(app).checkActivities(true)
        // This replaces the last loaded URL, so the next read cannot return the earlier urlClosed
        // answer.
        activity.webView.loadUrl("about:blank")
        activity.sendFromPage("openUrl", JSONObject().put("url", "mailto:help@example.com"))
        assertEquals(1001, activity.lastMessageToPage().getJSONObject("data").getInt("errorCode"))
    }
}
