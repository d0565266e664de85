/*
 * Turns each BridgeResponse into a JSON message and runs it in the web client by loading a
 * javascript: URL into the WebView. invokeJavascriptCommand pairs the response's toString action
 * name with the object from messagePayload, wraps the call to app.nativeBridge.handleMessage in a
 * JavaScript try block and hands it to sendJavascriptCommand, which posts it to the main looper.
 * messagePayload picks a builder per response type. The push-token and app-info payloads share
 * getVersionData, and the helpers read package, build and MDM data through the WebView's context.
 */
package com.sysanor.axonifylib.bridge

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat

import com.sysanor.axonifylib.SysanorPackageInfoService
import com.sysanor.axonifylib.SysanorWebView
import com.sysanor.axonifylib.mdm.AppConfigParser

import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the execution of BridgeResponse objects, effectively dispatching javascript messages to the web client.
 */
class BridgeResponseExecutor(
    private val sysanorWebView: SysanorWebView,
) {

    /**
     * Bound to the main looper so loadUrl runs on the UI thread whichever thread calls
     * invokeJavascriptCommand.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Invokes a Javascript command. The command will be executed on the WebView asynchronously.
     */
    fun invokeJavascriptCommand(response: BridgeResponse) {
        val jsonPayload = JSONObject()
        try {
            // The action is the lower-camel class name, so SetPushData gives "setPushData".
            jsonPayload.put("action", response.toString())
            // Parsing helpers such as credentialsPayload throw JSONException on malformed text;
            // the catch below then leaves only "action" in the message.
            jsonPayload.put("data", messagePayload(response))
        } catch (e: JSONException) {
            // The error is logged and whatever was built of the payload is still dispatched.
            val format = String.format("Error creating javascript command payload - %s", e)
            Log.e(LOG_TAG, format)
        }
        val jsonPayloadString = jsonPayload.toString()

        // For BackPressed this yields
        // app.nativeBridge.handleMessage({"action":"backPressed","data":{}});
        val message = "app.nativeBridge.handleMessage($jsonPayloadString);"
        // Wrap in try/catch so errors thrown by the web client are swallowed.
        val jsCommand = "try { $message} catch (e) {}"

        // Only the action is logged, as the payload may carry credentials or tokens.
        Log.i(LOG_TAG, String.format("Dispatching javascript message %s", response.toString()))
        sendJavascriptCommand("javascript:$jsCommand")
    }

    /**
     * Sends a Javascript command to the WebView.
     */
    fun sendJavascriptCommand(command: String) {
        // A WebView whose context is not an Activity drops every command here without logging.
        val activity = sysanorWebView.context as? Activity
        // The finishing check runs at call time, not when the posted block later executes.
        if (activity == null || activity.isFinishing) {
            return
        }
        // We must execute the javascript on the main thread
        mainThreadHandler.post {
            sysanorWebView.loadUrl(command)
        }
    }

    /**
     * The data to be sent to the web client depends on the type of response.
     * If there is no data associated with the response, an empty JSONObject is returned.
     */
    fun messagePayload(response: BridgeResponse): JSONObject {
        // The when is exhaustive over the sealed class, so adding a BridgeResponse subtype fails
        // to compile until it gets a branch here.
        return when (response) {
            is BridgeResponse.AppDidBecomeActive -> JSONObject()
            is BridgeResponse.AppDidEnterBackground -> JSONObject()
            is BridgeResponse.SetPushData -> pushTokenPayload(response.pushToken)
            is BridgeResponse.NotificationPayload -> receivedPushNotificationPayload(response.payload)
            is BridgeResponse.BackPressed -> JSONObject()
            is BridgeResponse.Credentials -> credentialsPayload(response.credentials)
            is BridgeResponse.OauthAuthState -> authStatePayload(response.authState)
            is BridgeResponse.UrlClosed -> response.payload
            is BridgeResponse.MobileAppInfo -> mobileAppInfoPayload()
            is BridgeResponse.AppConfigResponse -> response.appConfig
        }
    }

    fun pushTokenPayload(pushToken: String): JSONObject {
        return JSONObject().apply {
            put("pushData", pushToken)
            put("deviceType", "Android")
            put("versionData", getVersionData())
        }
    }

    fun receivedPushNotificationPayload(notificationPayload: String?): JSONObject {
        // A null payload becomes an empty object; a non-null string must be valid JSON or
        // JSONException propagates to the caller.
        return notificationPayload?.let { JSONObject(it) } ?: JSONObject()
    }

    fun credentialsPayload(credentials: String): JSONObject {
        // The credentials string is parsed as a JSON object and sent as a nested object, not as a
        // string.
        return JSONObject(credentials)
    }

    fun authStatePayload(authState: String): JSONObject {
        return JSONObject(authState)
    }

    fun mobileAppInfoPayload(): JSONObject {
        val packageInfo = SysanorPackageInfoService.getInfo(sysanorWebView.context)
        return JSONObject().apply {
            put("packageName", packageInfo.packageName)
            put("firstInstallTime", packageInfo.firstInstallTimeMillis)
            put("lastUpdateTime", packageInfo.lastUpdateTimeMillis)
            put("versionData", getVersionData())
            put("os", getOsData())
            put("device", getDeviceData())
            put("mdm", getMdmData())
        }
    }

    /**
     * The SDK version string and code are fixed literals; the app version keys are added only when
     * package info yields a value.
     */
    fun getVersionData(): JSONObject {
        return JSONObject().apply {
            put(VERSION_DATA_KEY_BUILD_API, Build.VERSION.SDK_INT)
            put(VERSION_DATA_KEY_SDK_VERSION, "2.3.0")
            put(VERSION_DATA_KEY_SDK_VERSION_CODE, 49)
            getAppVersionName()?.let { put(VERSION_DATA_KEY_APP_VERSION, it) }
            // The same long version code is written under both the version code key and the build
            // number key.
            getAppVersionCode()?.let {
                put(VERSION_DATA_KEY_APP_VERSION_CODE, it)
                put(VERSION_DATA_KEY_APP_BUILD_NUMBER, it)
            }
        }
    }

    fun getAppVersionName(): String? {
        // Returns null both when package info is unavailable and when versionName is null or
        // empty, so the app version key is then omitted.
        val packageInfo = SysanorPackageInfoService.getPackageInfo(sysanorWebView.context) ?: return null
        val rawVersion = packageInfo.versionName
        if (rawVersion.isNullOrEmpty()) {
            return null
        }
        // Matches X.Y.Z or X.Y or X
        val pattern = Pattern.compile("[0-9]+(\\.[0-9]+){0,2}")
        return pattern.matcher(rawVersion).let {
            if (it.find()) {
                it.group()
            } else {
                null
            }
        }
    }

    fun getAppVersionCode(): Long? {
        val packageInfo = SysanorPackageInfoService.getPackageInfo(sysanorWebView.context) ?: return null
        // PackageInfoCompat combines the major and minor version code into one long on every API
        // level.
        return PackageInfoCompat.getLongVersionCode(packageInfo)
    }

    fun getOsData(): JSONObject {
        return JSONObject().apply {
            put("name", "Android")
            put("version", Build.VERSION.SDK_INT)
        }
    }

    fun getDeviceData(): JSONObject {
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
        }
    }

    fun getMdmData(): JSONObject {
        val hasSamlOverride = AppConfigParser.hasSamlOverrides(sysanorWebView.context)
        val hasTenantOverride = AppConfigParser.hasTenantOverride(sysanorWebView.context)
        return JSONObject().apply {
            // mdmDetected is true when either override is present, for example a tenant override
            // alone.
            put("mdmDetected", hasSamlOverride || hasTenantOverride)
            put("samlOverrideEnabled", hasSamlOverride)
            put("tenantOverrideEnabled", hasTenantOverride)
        }
    }

    companion object {

        private const val LOG_TAG = "BridgeResponseExecutor"

        private const val VERSION_DATA_KEY_BUILD_API = "buildVersionAPI"
        private const val VERSION_DATA_KEY_SDK_VERSION = "sdkVersion"
        private const val VERSION_DATA_KEY_SDK_VERSION_CODE = "sdkVersionCode"
        private const val VERSION_DATA_KEY_APP_VERSION = "appVersionString"
        private const val VERSION_DATA_KEY_APP_VERSION_CODE = "appVersionCode"
        private const val VERSION_DATA_KEY_APP_BUILD_NUMBER = "appBuildNumber"
    }

}
