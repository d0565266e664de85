package com.sysanor.axonifylib

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks the user, through the fragment, for the runtime permissions that the web view's features
 * need.
 */
class RuntimePermissionManager private constructor(private val fragment: Fragment) {

    /**
     * Android asks for one set of permissions at a time: later requests wait here for their turn.
     */
    private val pendingRequests = ArrayDeque<Pair<Array<String>, (Map<String, Boolean>) -> Unit>>()
    private var askedForPushNotifications = false

    private val launcher: ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            pendingRequests.removeFirstOrNull()?.second?.invoke(results)
            pendingRequests.firstOrNull()?.let { launcher.launch(it.first) }
        }

    /**
     * Asks for the camera and microphone that a page's capture request needs, and answers whether
     * all of them are granted.
     */
    fun requestPermissionsForWebViewRequest(request: PermissionRequest, onResult: (Boolean) -> Unit) {
        val permissions = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        requestPermissions(permissions, onResult)
    }

    /**
     * Asks for the camera that the file chooser's capture intent needs.
     */
    fun performWithFileChooserPermission(onResult: (Boolean) -> Unit) {
        requestPermissions(listOf(Manifest.permission.CAMERA), onResult)
    }

    /**
     * From Android 13 on, asks once for the permission to post notifications.
     */
    fun requestPushNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || askedForPushNotifications) return
        askedForPushNotifications = true
        requestPermissions(listOf(Manifest.permission.POST_NOTIFICATIONS)) {}
    }

    private fun requestPermissions(permissions: List<String>, onResult: (Boolean) -> Unit) {
        val context = fragment.requireContext()
        val missing = permissions.distinct().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            onResult(true)
            return
        }
        pendingRequests.addLast(missing.toTypedArray() to { results -> onResult(missing.all { results[it] == true }) })
        if (pendingRequests.size == 1) launcher.launch(missing.toTypedArray())
    }

    companion object {
        /**
         * Must be called before the fragment is started, as it registers for permission results.
         */
        @JvmStatic
        fun createFor(fragment: Fragment) = RuntimePermissionManager(fragment)
    }
}
