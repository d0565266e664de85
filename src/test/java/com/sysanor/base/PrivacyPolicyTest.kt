/*
 * Robolectric tests of PrivacyPolicyActivity. It loads terms_url and keeps the checkbox and the
 * accept button disabled until progress reaches 100. It then enables accept once the box is
 * ticked. Accepting stores the flag, returns RESULT_OK and finishes. With the network off, it
 * shows the network alert instead of loading, and the alert's positive button loads the page.
 */
package com.sysanor.base

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import com.sysanor.app
import com.sysanor.idle
import com.sysanor.setOnline
import com.sysanor.sysanor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyTest {
    /**
     * setup() takes the activity through create, start and resume, so the page load or the offline
     * alert has already happened when the test reads it.
     */
    private fun open() = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, PrivacyPolicyActivity.getIntent(app)).setup().get()

    @Test
    fun acceptIsEnabledOnceThePageHasLoadedAndTheBoxIsTicked() {
        val activity = open()
        val page = activity.findViewById<WebView>(R.id.privacy_policy_webview)
        val box = activity.findViewById<CheckBox>(R.id.privacy_policy_checkbox)
        val accept = activity.findViewById<View>(R.id.privacy_policy_submit_button)
        assertEquals(app.getString(R.string.terms_url), shadowOf(page).lastLoadedUrl)

        // Progress is fed to the web view's own chrome client; 60 leaves both controls disabled.
        shadowOf(page).webChromeClient.onProgressChanged(page, 60)
        assertFalse(box.isEnabled || accept.isEnabled)
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        // At 100 only the box is enabled; accept still waits for the tick.
        assertTrue(box.isEnabled)
        assertFalse(accept.isEnabled)

        box.performClick()
        assertTrue(accept.isEnabled)
        accept.performClick()
        // One accept click stores the flag, sets RESULT_OK and finishes the activity.
        assertTrue(DataStore.getRequiredPrivacyPolicyAccepted(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineShowsTheNetworkAlertWhoseTryAgainLoadsThePage() {
        setOnline(false)
        val activity = open()
        val page = activity.findViewById<WebView>(R.id.privacy_policy_webview)
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.error_network_required), shadowOf(alert).message)
        // Offline, the alert replaces the load, so the web view has loaded nothing.
        assertEquals(null, shadowOf(page).lastLoadedUrl)

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.terms_url), shadowOf(page).lastLoadedUrl)
    }
}
