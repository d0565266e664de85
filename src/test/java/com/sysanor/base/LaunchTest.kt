/*
 * Robolectric tests of how the app starts and which page it opens. On a fresh install, the
 * launcher's SysanorActivity hands over to ActivationActivity. A saved or managed tenant decides
 * the URL that the web view loads, and ApplicationUtils maps tenant names to URLs. With the
 * network off, the load-fail dialogs retry, time out or reset the tenant.
 * SysanorApplication.onCreate saves a prefilled tenant only when none is saved, and it clears
 * cookies. Each test sets the state, launches, then reads the loaded URL, the next started
 * activity or the dialog shown.
 */
package com.sysanor.base

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import com.sysanor.app
import com.sysanor.idle
import com.sysanor.launchSysanor
import com.sysanor.loadedUrl
import com.sysanor.nextStartedActivity
import com.sysanor.setOnline
import com.sysanor.sysanor.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherIntentOpensActivationOnAFreshInstall() {
        // The launch intent comes from the merged manifest, so this asserts that SysanorActivity
        // is the MAIN/LAUNCHER entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SysanorActivity::class.java.name, launch.component!!.className)

        launchSysanor(intent = launch)

        // With no tenant saved, the activity starts activation instead of loading a page.
        assertEquals(ActivationActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun savedTenantLoadsItsUrlWithTheSupportedFeatures() {
        val activity = launchSysanor("acme").get()

        val url = Uri.parse(activity.loadedUrl)
        // The query is cleared before comparing, so this checks only the scheme, host and path;
        // tenant "acme" becomes the host acme.sysanor.com.
        assertEquals("https://acme.sysanor.com/training/index.html", url.buildUpon().clearQuery().build().toString())
        // The features travel as one JSON object in the supportedFeatures query parameter; only
        // the first entry of each array is checked.
        val features = JSONObject(url.getQueryParameter("supportedFeatures")!!)
        assertTrue(features.getBoolean("isInSysanorApp"))
        assertEquals("com.sysanor.sysanor", features.getJSONObject("nativeAuth").getJSONArray("supportedSchemes").getString(0))
        assertEquals("samlOverrides", features.getJSONObject("appConfig").getJSONArray("supportedKeys").getString(0))
    }

    @Test
    fun tenantNamesGiveTheirUrls() {
        // Case is ignored, and the "-cn" suffix picks the ccindex.cn domain: "Demo-CN" gives
        // demo.ccindex.cn.
        assertEquals("https://demo.ccindex.cn/training/index.html", ApplicationUtils.getApplicationUrl("Demo-CN", app))
        // A "::alt-login" suffix is not part of the host; it comes back as the query
        // alt-login=true.
        assertEquals(
            "https://demo.ccindex.cn/training/index.html?alt-login=true",
            ApplicationUtils.getApplicationUrl("demo-cn::alt-login", app)
        )
        // The "ip-" prefix gives plain http and "ips-" gives https; the rest, port included, is
        // the host.
        assertEquals("http://10.0.2.2:8080/training/index.html", ApplicationUtils.getApplicationUrl("ip-10.0.2.2:8080", app))
        assertEquals("https://dev.local/training/index.html", ApplicationUtils.getApplicationUrl("ips-dev.local", app))
        // A suffix with no name before it gives null, not a URL.
        assertNull(ApplicationUtils.getApplicationUrl("-cn", app))
    }

    @Test
    fun managedTenantWinsOverTheSavedOne() {
        val restrictions = app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // The restriction carries spaces, yet the host is "managed", so the value is trimmed; it
        // also replaces the saved "saved".
        shadowOf(restrictions).setApplicationRestrictions(Bundle().apply { putString("tenantOverride", " managed ") })

        val activity = launchSysanor("saved").get()

        assertEquals("managed.sysanor.com", Uri.parse(activity.loadedUrl).host)
    }

    @Test
    fun offlineLaunchShowsTheLoadFailDialogWhoseButtonsRetryAndReset() {
        setOnline(false)

        launchSysanor("acme")
        // The first dialog is the load-fail one; with the network still off, its positive button
        // leads to the network-required dialog.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val tryAgainDialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(tryAgainDialog.isShowing)
        assertEquals(app.getString(R.string.error_network_required), shadowOf(tryAgainDialog).message)
        setOnline(true)
        tryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(tryAgainDialog.isShowing)
        // No page finishes loading, so the main looper is advanced 25 seconds; the launch timeout
        // must fall within that for the fail_launch dialog to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        val timeoutDialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(timeoutDialog.isShowing)
        assertEquals(app.getString(R.string.error_fail_launch), shadowOf(timeoutDialog).message)

        setOnline(false)
        // No tenant is passed here; the neutral button is then checked as a reset, by the tenant
        // being null and activation starting.
        val activity = launchSysanor().get()
        setOnline(true)
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(TenantManager.getCurrentTenant(activity))
        assertEquals(ActivationActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun appStartSavesThePrefillOnlyWithoutASavedTenantAndClearsCookies() {
        CookieManager.getInstance().setCookie("https://acme.sysanor.com", "session=1")
        // The cookie set before start is gone afterwards, and with no saved tenant the prefill
        // becomes the current tenant.
        startApplicationWithPrefill("prefilled")
        assertEquals("prefilled", TenantManager.getCurrentTenant(app))
        assertNull(CookieManager.getInstance().getCookie("https://acme.sysanor.com"))

        TenantManager.saveTenant(app, "chosen")
        // A second start with "chosen" saved leaves it in place, so the prefill never overwrites a
        // saved tenant.
        startApplicationWithPrefill("prefilled")
        assertEquals("chosen", TenantManager.getCurrentTenant(app))
    }

    /** Runs SysanorApplication.onCreate over resources whose tenant_prefill is [prefill]. */
    private fun startApplicationWithPrefill(prefill: String) {
        // Only tenant_prefill is overridden; every other string id falls through to the app's real
        // resources.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int) = if (id == R.string.tenant_prefill) prefill else super.getString(id)
        }
        val base = object : ContextWrapper(app) {
            override fun getResources() = resources
        }
        val application = SysanorApplication()
        // attachBaseContext is protected, so reflection attaches the wrapper whose resources give
        // the prefill; it must run before onCreate, which reads the resources.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
            .invoke(application, base)
        application.onCreate()
    }
}
