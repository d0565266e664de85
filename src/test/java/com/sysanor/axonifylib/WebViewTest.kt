/*
 * Checks how SysanorActivity's web view handles navigation, back presses, child windows,
 * fullscreen video and downloads. Each test starts from loadedPage, which launches the "acme"
 * tenant and sends "appDidLoad" from the page. It then calls the WebViewClient, WebChromeClient or
 * download listener directly through Robolectric shadows. Results are checked in the views, the
 * started intents and the messages to the page. installApp registers an exported activity with an
 * intent filter, so the app finds a handler for a link or a download.
 */
package com.sysanor.axonifylib

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.sysanor.app
import com.sysanor.base.DataStore
import com.sysanor.base.SysanorActivity
import com.sysanor.idle
import com.sysanor.lastMessageToPage
import com.sysanor.launchSysanor
import com.sysanor.nextStartedActivity
import com.sysanor.sendFromPage
import com.sysanor.sysanor.R
import com.sysanor.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private fun loadedPage(): SysanorActivity = launchSysanor("acme").get().apply { sendFromPage("appDidLoad") }

    @Suppress("DEPRECATION")
    private fun SysanorActivity.navigate(url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    private val SysanorActivity.chromeClient get() = shadowOf(webView).webChromeClient!!

    private fun installApp(name: String, filter: IntentFilter) {
        val component = ComponentName("com.example.$name", "com.example.$name.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component).exported = true
        // CATEGORY_DEFAULT is added because an implicit intent started through startActivity
        // resolves only to activities whose filter has it.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun migrationInstructionsShowOnTheLoginPageOfAFirstLoginAndGoOnTheTrainingHome() {
        // Instructions are stored before launch, so the first login page can show them.
        DataStore.setMigrationInstructions(app, "Sign in with your new account")
        val activity = loadedPage()
        val container = activity.findViewById<ViewGroup>(R.id.migration_instructions_container)

        // The login page is still loaded by the WebView (false), and the stored text appears in
        // the container.
        assertFalse(activity.navigate("https://acme.sysanor.com/training/auth.html?next=home"))
        idle()
        assertEquals(
            "Sign in with your new account",
            container.findViewById<TextView>(R.id.migration_instructions_view_textview).text.toString()
        )

        // Reaching the training home empties the container and turns off the first-login flag, so
        // the instructions do not show again.
        assertFalse(activity.navigate("https://acme.sysanor.com/training/index.html"))
        assertEquals(0, container.childCount)
        assertFalse(DataStore.getFirstTimeLogin(app))
    }

    @Test
    fun otherSchemesGoToTheirApps() {
        val activity = loadedPage()
        installApp("scanner", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("zxing"); addCategory(Intent.CATEGORY_BROWSABLE) })

        assertTrue(activity.navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertEquals("zxing://scan/", nextStartedActivity()!!.dataString)
        // An intent: URL naming the app's own activity is not started. It is left to the WebView
        // (false).
        assertFalse(activity.navigate("intent:#Intent;action=android.intent.action.MAIN;component=com.sysanor.sysanor/com.sysanor.base.SysanorActivity;end"))
        // Scheme matching ignores case, and a mailto link opens ACTION_SENDTO.
        assertTrue(activity.navigate("MAILTO:help@example.com"))
        assertEquals(Intent.ACTION_SENDTO, nextStartedActivity()!!.action)
        // A custom scheme with an installed handler opens with ACTION_VIEW.
        assertTrue(activity.navigate("zxing://scan"))
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity()!!.action)
        // A scheme with no handler, and an external https page, are both left to the WebView.
        assertFalse(activity.navigate("unknown://x"))
        assertFalse(activity.navigate("https://www.example.com/"))
    }

    @Test
    fun backGoesThroughHistoryThenToThePageWhichMayLetTheActivityGo() {
        val activity = loadedPage()
        // Even with history available, back on the app's own page goes to the page as a
        // "backPressed" message, and the activity waits for the reply.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        idle()
        assertEquals("backPressed", activity.lastMessageToPage().getString("action"))
        assertFalse(activity.isFinishing)

        // The page answering false, meaning it did not handle back, lets the activity finish.
        activity.sendFromPage("backPressHandled", false)
        assertTrue(activity.isFinishing)

        // On a foreign page, back uses WebView history: exactly one goBack.
        val away = loadedPage()
        away.webView.loadUrl("https://www.example.com/page")
        shadowOf(away.webView).setCanGoBack(true)
        away.onBackPressed()
        assertEquals(1, shadowOf(away.webView).goBackInvocations)
    }

    @Test
    fun childWindowsOpenWithACloseControlAndCloseByItBackOrWindowClose() {
        val activity = loadedPage()
        val children = activity.findViewById<ChildWebViewLayout>(R.id.child_web_view_container)
        fun openChild(): WebView {
            // onCreateWindow expects a Message whose obj is a WebViewTransport. Returning true
            // means a child window was created and the container is shown.
            val request = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = activity.webView.WebViewTransport() }
            assertTrue(activity.chromeClient.onCreateWindow(activity.webView, false, true, request))
            idle()
            assertEquals(View.VISIBLE, children.visibility)
            // Each new child is appended last, and its WebView carries the sysanor_webview id.
            return children.getChildAt(children.childCount - 1).findViewById(R.id.sysanor_webview)
        }

        openChild()
        // Each child has a close control labelled with R.string.close. Closing the last child
        // hides the container.
        val close = (children.getChildAt(0) as ViewGroup).findViewById<TextView>(R.id.close)
        assertEquals(app.getString(R.string.close), close.text.toString())
        close.performClick()
        idle()
        assertEquals(0, children.childCount)
        assertEquals(View.GONE, children.visibility)

        // window.close from the child's page removes it as well.
        activity.chromeClient.onCloseWindow(openChild())
        idle()
        assertEquals(0, children.childCount)

        openChild()
        // Back closes the open child instead of going to the page or finishing the activity.
        activity.onBackPressed()
        idle()
        assertEquals(0, children.childCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoHidesTheSystemBarsUntilBackOrHide() {
        val activity = loadedPage()
        val fullscreen = activity.findViewById<ViewGroup>(R.id.fullscreen_custom_content)
        // Kotlin's infix and binds tighter than !=, so this tests the status-bars bit of the
        // requested visible types.
        fun barsShown() = activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
        var hidden = 0
        val video = View(activity)

        // Showing a custom view puts it in the fullscreen container, hides the WebView and hides
        // the system bars.
        activity.chromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        idle()
        assertEquals(View.VISIBLE, fullscreen.visibility)
        assertEquals(video, fullscreen.getChildAt(0))
        assertEquals(View.GONE, activity.webView.visibility)
        assertFalse(barsShown())

        // Back leaves fullscreen: the WebView and bars return, and the view's callback runs once.
        activity.onBackPressed()
        idle()
        assertEquals(View.GONE, fullscreen.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(1, hidden)
        assertTrue(barsShown())

        activity.chromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        idle()
        // Hiding from the page side also calls the callback, so the count reaches 2.
        activity.chromeClient.onHideCustomView()
        idle()
        assertEquals(View.GONE, fullscreen.visibility)
        assertEquals(2, hidden)
    }

    @Test
    fun downloadsOpenInAnAppForTheirTypeOrShowTheFailedToast() {
        val activity = loadedPage()
        val download = shadowOf(activity.webView).downloadListener
        val url = "https://acme.sysanor.com/files/report.pdf"

        // With no app for application/pdf, the download only shows the download_failed toast.
        download.onDownloadStart(url, "agent", "attachment", "application/pdf", 10L)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())

        installApp("reader", IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("https")
            addDataType("application/pdf")
        })
        // Once a viewer is installed, the download starts an intent carrying the URL as data and
        // the MIME type as type.
        download.onDownloadStart(url, "agent", "attachment", "application/pdf", 10L)
        val view = nextStartedActivity()!!
        assertEquals(url, view.dataString)
        assertEquals("application/pdf", view.type)
    }
}
