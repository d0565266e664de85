package com.sysanor.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.sysanor.base.TenantManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start. Robolectric stands in for the Android host: this boots the app from its merged
 * manifest as Android does (the Application, then the MAIN/LAUNCHER activity and the activities
 * that it starts), runs the main looper, prints the activity on screen and the URL that its web
 * view loaded, and saves a screenshot of the screen to target/screenshot.png. With -Dtenant=NAME,
 * the tenant is saved first, as an activation saves it.
 *
 *     mvn test -Dtest=Launcher [-Dtenant=acme]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProviderInstaller::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("tenant")?.takeIf { it.isNotBlank() }?.let { TenantManager.saveTenant(app, it) }

        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var activity: Activity
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // The app's own activities start; intents to other apps, like the permission dialog, are left.
            intent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.packageName == app.packageName }
        }

        println("On screen: ${activity.javaClass.name}")
        findWebView(activity.window.decorView)?.let { println("Web view loaded: ${shadowOf(it).lastLoadedUrl}") }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
