package com.sysanor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.axonifylib.SysanorWebView
import com.sysanor.base.SysanorActivity
import com.sysanor.base.TenantManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that ends on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** Starts SysanorActivity as the launcher does, with [tenant] saved as an activation saves it. */
fun launchSysanor(
    tenant: String? = null,
    intent: Intent = Intent(app, SysanorActivity::class.java)
): ActivityController<SysanorActivity> {
    tenant?.let { TenantManager.saveTenant(app, it) }
    return Robolectric.buildActivity(SysanorActivity::class.java, intent).setup().also { idle() }
}

/** The fragment's main web view (SysanorWebViewFragment.MAIN_WEBVIEW_ID). */
val Activity.webView: SysanorWebView get() = findViewById(234234)

val Activity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

/** The loaded URL without the supportedFeatures parameter that the app adds. */
val Activity.loadedPage: String? get() = SysanorLibUtils.removeQueryParameterFromURL(loadedUrl, "supportedFeatures")

/** Sends a message through the JavaScript bridge, as the web app does. */
fun Activity.sendFromPage(action: String, data: Any? = null) {
    val message = JSONObject().put("action", action)
    data?.let { message.put("data", it) }
    webView.mJavascriptBridge!!.sendMessage(message.toString())
    idle()
}

/** The last message that the app sent to the web app's app.nativeBridge.handleMessage. */
fun Activity.lastMessageToPage(): JSONObject {
    val script = loadedUrl.orEmpty()
    check(script.startsWith("javascript:")) { "No message sent: $script" }
    return JSONObject(script.substringAfter("handleMessage(").substringBeforeLast(");"))
}

/** The next activity that the app started, the permission dialog aside. */
fun nextStartedActivity(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
    .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

/** Gives the device an active network, or none. */
fun setOnline(online: Boolean) {
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setActiveNetworkInfo(
        if (online) {
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        } else null
    )
}

/**
 * FileProvider keeps its roots for the whole process, while Robolectric gives each test its own
 * external files folder: tests that take photos start with no roots kept.
 */
fun forgetFileProviderRoots() {
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (roots.get(null) as MutableMap<*, *>).clear()
}

/** What a page's <input type=file> hands the web view. */
class ChooserParams(private vararg val types: String) : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(*types)
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}
