/*
 * Drives SysanorActivity through the JavaScript bridge as the web app would. sendFromPage posts an
 * action, and waitForMessage or lastMessageToPage read the javascript: URL that the app loads in
 * answer. Every test launches the activity with tenant acme and a fake keystore installed. The
 * tests cover splash and load-timeout handling, encrypted credentials, push and version data,
 * FLAG_SECURE, managed configuration and resetApp.
 */
package com.sysanor.axonifylib

import android.app.AlertDialog
import android.content.Context
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.sysanor.app
import com.sysanor.base.DataStore
import com.sysanor.base.SysanorActivity
import com.sysanor.idle
import com.sysanor.lastMessageToPage
import com.sysanor.launchSysanor
import com.sysanor.loadedUrl
import com.sysanor.sendFromPage
import com.sysanor.stubs.AndroidKeyStoreStub
import com.sysanor.stubs.MessagingHost
import com.sysanor.sysanor.R
import com.sysanor.waitFor
import com.sysanor.webView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The stub must be in place before launch, because the features the app reports at launch
     * depend on it having a keystore.
     */
    @Before
    fun installKeystore() = AndroidKeyStoreStub.install()

    /**
     * Removing the stub after each test keeps one test's keystore from reaching the next.
     */
    @After
    fun removeKeystore() = AndroidKeyStoreStub.uninstall()

    private fun page(): SysanorActivity = launchSysanor("acme").get()

    /**
     * Answers may arrive from other threads, so this polls until the last loaded URL names the
     * action, then returns that message's data object.
     */
    private fun SysanorActivity.waitForMessage(action: String): JSONObject {
        waitFor { loadedUrl.orEmpty().contains("\"action\":\"$action\"") }
        return lastMessageToPage().getJSONObject("data")
    }

    /**
     * The app adds supportedFeatures as a JSON query parameter to the URL it loads at launch; this
     * reads it back.
     */
    private fun supportedFeatures(activity: SysanorActivity) =
        JSONObject(Uri.parse(activity.loadedUrl).getQueryParameter("supportedFeatures")!!)

    @Test
    fun loadedActionsRemoveTheSplashAndStopTheTimeout() {
        val activity = page()
        val splash = activity.findViewById<View>(R.id.splash_screen)
        assertEquals(View.VISIBLE, splash.visibility)

        // appLoaded alone leaves the splash up; only HIDELOADINGVIEW hides it.
        activity.sendFromPage("appLoaded")
        assertEquals(View.VISIBLE, splash.visibility)
        activity.sendFromPage("HIDELOADINGVIEW")
        assertEquals(View.GONE, splash.visibility)
        // Thirty seconds of looper time passes the point where the timeout test sees its dialog at
        // 25 seconds, so no dialog here shows that the timeout was stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun loadTimeoutAndLoadErrorsShowTheirDialogs() {
        val timedOut = page()
        // Twenty-five seconds of main-looper time with no loaded action is enough for the launch
        // timeout to show error_fail_launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(timedOut.getString(R.string.error_fail_launch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val failed = page()
        // A received load error must show webview_error with no neutral button, and its positive
        // button must reload the page exactly once.
        @Suppress("DEPRECATION")
        shadowOf(failed.webView).webViewClient.onReceivedError(failed.webView, -11, "SSL", failed.loadedUrl!!)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(failed.getString(R.string.webview_error), shadowOf(dialog).message)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, shadowOf(failed.webView).reloadInvocations)
    }

    @Test
    fun credentialsAreKeptEncryptedSentBackAndCleared() {
        val activity = page()
        activity.sendFromPage("storeCredentials", JSONObject().put("user", "ana").put("token", "secret"))
        val stored = SysanorLibDataStore.getCredentials(app)!!
        // Neither plain value may appear in what was stored, which shows the credentials were
        // encrypted before saving.
        assertFalse(stored.contains("ana") || stored.contains("secret"))

        activity.sendFromPage("retrieveCredentials")
        val credentials = activity.waitForMessage("credentials")
        assertEquals("ana", credentials.getString("user"))
        assertEquals("secret", credentials.getString("token"))

        activity.sendFromPage("clearCredentials")
        assertNull(SysanorLibDataStore.getCredentials(app))
        // Loading about:blank replaces the last loaded URL, so the next wait cannot match the
        // earlier credentials message.
        activity.webView.loadUrl("about:blank")
        activity.sendFromPage("retrieveCredentials")
        // After clearCredentials, the answer carries an empty data object.
        assertEquals(0, activity.waitForMessage("credentials").length())
    }

    @Test
    fun userCredentialsAreSupportedOnlyWithAKeystore() {
        assertTrue(supportedFeatures(page()).getBoolean("userCredentials"))
        // With the stub removed, a fresh launch reports userCredentials as false.
        AndroidKeyStoreStub.uninstall()
        assertFalse(supportedFeatures(page()).getBoolean("userCredentials"))
    }

    @Test
    fun requestPushDataSendsTheStoredTokenWithVersionData() {
        // The token is saved before launch, so requestPushData finds it already stored.
        MessagingHost(app).newToken("push-token")
        val activity = page()

        activity.sendFromPage("requestPushData")
        val data = activity.waitForMessage("setPushData")
        assertEquals("push-token", data.getString("pushData"))
        assertEquals("Android", data.getString("deviceType"))
        assertEquals("1.0", data.getJSONObject("versionData").getString("appVersionString"))
    }

    @Test
    fun appVersionStringStopsAtASeparatorThatIsNotADot() {
        // A versionName of 12.0-2 must yield 12.0, because the value is cut at the first separator
        // that is not a dot.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "12.0-2"
        val activity = page()

        activity.sendFromPage("getMobileAppInfo")
        assertEquals("12.0", activity.waitForMessage("mobileAppInfo").getJSONObject("versionData").getString("appVersionString"))
    }

    @Test
    fun toggleSensitiveContentSetsAndClearsFlagSecure() {
        val activity = page()
        // FLAG_SECURE on the window is how hidden sensitive content shows.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

        activity.sendFromPage("toggleSensitiveContent", JSONObject().put("shouldHideSensitiveContent", true))
        assertTrue(secure())
        activity.sendFromPage("toggleSensitiveContent", JSONObject().put("shouldHideSensitiveContent", false))
        assertFalse(secure())
    }

    @Test
    fun appInfoAndManagedConfigReachThePage() {
        val restrictions = app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // One override has a url and one is an empty bundle. Only the url must reach the page, and
        // samlOverrideEnabled is true while tenantOverrideEnabled stays false.
        shadowOf(restrictions).setApplicationRestrictions(Bundle().apply {
            putParcelableArray("samlOverrides", arrayOf(
                Bundle().apply { putString("url", "https://idp.example.com/saml") },
                Bundle()
            ))
        })
        val activity = page()

        activity.sendFromPage("getMobileAppInfo")
        val info = activity.waitForMessage("mobileAppInfo")
        assertEquals("com.sysanor.sysanor", info.getString("packageName"))
        assertEquals("Android", info.getJSONObject("os").getString("name"))
        assertTrue(info.getJSONObject("mdm").getBoolean("samlOverrideEnabled"))
        assertFalse(info.getJSONObject("mdm").getBoolean("tenantOverrideEnabled"))

        activity.sendFromPage("requestAppConfig", JSONObject().put("appConfigKey", "samlOverrides"))
        val overrides = activity.lastMessageToPage().getJSONObject("data").getJSONArray("samlOverrides")
        assertEquals(listOf("https://idp.example.com/saml"), List(overrides.length()) { overrides.getString(it) })
        // A key with no managed value comes back as a JSON null under that key.
        activity.sendFromPage("requestAppConfig", JSONObject().put("appConfigKey", "debug"))
        assertTrue(activity.lastMessageToPage().getJSONObject("data").isNull("debug"))
    }

    @Test
    fun resetAppClearsCacheCredentialsAuthStateAndInstructions() {
        val activity = page()
        activity.sendFromPage("storeCredentials", JSONObject().put("user", "ana"))
        // Each of these values is seeded so the test can check what resetApp clears; the tenant
        // name must survive the reset.
        DataStore.persistAuthState(app, "provider", "{}")
        DataStore.setMigrationInstructions(app, "Move over")
        DataStore.setFirstTimeLogin(app, false)

        activity.sendFromPage("resetApp")

        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertNull(SysanorLibDataStore.getCredentials(app))
        assertNull(DataStore.getAuthState(app))
        assertNull(DataStore.getMigrationInstructions(app))
        assertTrue(DataStore.getFirstTimeLogin(app))
        assertEquals("acme", DataStore.getTenantName(app))
    }
}
