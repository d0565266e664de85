/*
 * Checks how the web page's camera, microphone, file and location requests pass through
 * SysanorActivity's WebChromeClient to Android and back. Each test launches the "acme" tenant,
 * takes the chrome client from the shadow WebView and calls its callbacks as the WebView would.
 * Runtime permission dialogs are answered with answerPermissions, which hands the result to the
 * activity so its own result handling runs. File chooser outcomes are returned with receiveResult
 * on the shadow activity. The page's answer is then read from the callbacks it passed in.
 */
package com.sysanor.axonifylib

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import com.sysanor.ChooserParams
import com.sysanor.app
import com.sysanor.forgetFileProviderRoots
import com.sysanor.base.SysanorActivity
import com.sysanor.idle
import com.sysanor.launchSysanor
import com.sysanor.nextStartedActivity
import com.sysanor.webView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @Before
    fun forgetPhotoRoots() = forgetFileProviderRoots()

    /**
     * Records which answer the chrome client gave: grant stores the array it received and deny
     * sets the flag, so a test can tell grant from deny and see the resources. getResources
     * spreads the vararg into a new array on each call.
     */
    private class PageRequest(private vararg val resources: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://acme.sysanor.com/")
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    /**
     * Granting POST_NOTIFICATIONS before launch keeps the launch from leaving its notification
     * request as lastRequestedPermission, so the next request a test reads is the page's.
     */
    private fun page(vararg granted: String): SysanorActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, *granted)
        return launchSysanor("acme").get()
    }

    /**
     * The !! makes a test fail at once if the activity never set a chrome client.
     */
    private val SysanorActivity.chromeClient get() = shadowOf(webView).webChromeClient!!

    /** Answers the permission dialog as the user does, through the activity's dispatch as Android returns it. */
    private fun SysanorActivity.answerPermissions(grant: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The granted permissions are also added to the shadow app, so later permission checks
        // agree with the answer the dialog gave.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Builds the intent Android returns from the dialog: the names plus one result per name.
        // For CAMERA and RECORD_AUDIO denied, the results are [DENIED, DENIED].
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // The method is reached by reflection with isAccessible set, so the result enters through
        // the activity's dispatch under the request code the activity used.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(this, request.requestCode, answer)
        // Runs the work the result posts to the main looper, so the page's callback has fired
        // before the caller asserts.
        idle()
    }

    @Test
    fun cameraRequestIsDeniedOrGrantedWithItsResources() {
        val activity = page()
        // Video and audio capture map, in that order, to the CAMERA and RECORD_AUDIO runtime
        // permissions.
        val call = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        activity.chromeClient.onPermissionRequest(call)
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // After a denial the request must be denied and never granted.
        activity.answerPermissions(grant = false)
        assertTrue(call.denied)
        assertNull(call.granted)

        // With CAMERA already held, a video-only request is granted at once with exactly its
        // resources, without answering any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        activity.chromeClient.onPermissionRequest(video)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)
    }

    @Test
    fun loadingTheWebAppAsksOnceForTheNotificationPermission() {
        // Launching without page() leaves notifications ungranted, so loading the web app makes
        // the notification request.
        val activity = launchSysanor("acme").get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermissions(grant = false)
        // count() pulls started activities until none is left, so the check below sees only starts
        // made after this point.
        generateSequence { shadowOf(app).nextStartedActivity }.count()

        val fragment = activity.supportFragmentManager.fragments.single() as SysanorWebViewFragment
        // Loading the tenant again after a refused notification prompt must not start another
        // permission request.
        fragment.loadSysanorWithTenantId("acme")
        idle()
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull {
            it.action == "android.content.pm.action.REQUEST_PERMISSIONS"
        })
    }

    @Test
    fun fileChooserAsksForTheCameraThenDeliversThePickedFileOrThePhoto() {
        val activity = page()
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        // The chooser call returns true to keep the callback, but starts nothing until the camera
        // dialog is answered.
        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, callback, ChooserParams("image/*", "video/mp4", ".pdf")))
        assertNull(nextStartedActivity())
        activity.answerPermissions(grant = true)

        // After the grant, one ACTION_CHOOSER is started. It wraps a GET_CONTENT picker that
        // carries the accept types, and it offers image and video capture as initial intents.
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(arrayOf("image/*", "video/mp4", ".pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        @Suppress("DEPRECATION")
        val captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), captures.map { it.action })
        @Suppress("DEPRECATION")
        val photo = captures[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.sysanor.sysanor.fileprovider", photo.authority)

        val file = Uri.parse("content://com.example.files/report.pdf")
        // A result with data delivers exactly that one URI to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // Camera is now held, so this chooser starts at once. RESULT_OK with no data means the
        // camera was used, and the photo URI is delivered. Only its authority is compared.
        activity.chromeClient.onShowFileChooser(activity.webView, callback, ChooserParams("image/*"))
        shadowOf(activity).receiveResult(nextStartedActivity()!!, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo.authority), picked!!.map { it.authority }.toTypedArray())
    }

    @Test
    fun refusingTheCameraOrBackingOutOfTheChooserAnswersThePageWithNull() {
        val activity = page()
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }

        activity.chromeClient.onShowFileChooser(activity.webView, callback, ChooserParams())
        // Refusing the camera answers the page with null and opens no chooser.
        activity.answerPermissions(grant = false)
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertNull(nextStartedActivity())

        activity.chromeClient.onShowFileChooser(activity.webView, callback, ChooserParams())
        activity.answerPermissions(grant = true)
        // Backing out of a chooser also answers null and clears the WebView's pending
        // filePathCallback.
        shadowOf(activity).receiveResult(nextStartedActivity()!!, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
        assertNull(activity.webView.filePathCallback)

        // With the permission now held, a new request skips the dialog and opens the chooser
        // directly.
        activity.chromeClient.onShowFileChooser(activity.webView, callback, ChooserParams())
        assertEquals(Intent.ACTION_CHOOSER, nextStartedActivity()!!.action)
    }

    @Test
    fun geolocationIsAllowedForTheAppsOwnHostOnly() {
        val activity = page()
        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }

        // Only the tenant's own origin is allowed; any other origin gets false.
        activity.chromeClient.onGeolocationPermissionsShowPrompt("https://acme.sysanor.com/", callback)
        activity.chromeClient.onGeolocationPermissionsShowPrompt("https://maps.example.com/", callback)

        assertEquals(mapOf("https://acme.sysanor.com/" to true, "https://maps.example.com/" to false), answers)
    }
}
