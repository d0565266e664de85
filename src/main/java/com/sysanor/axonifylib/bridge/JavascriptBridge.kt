package com.sysanor.axonifylib.bridge

import android.webkit.JavascriptInterface

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the JavascriptBridge.
 * Methods with the @JavascriptInterface annotation are exposed to the web client.
 */
class JavascriptBridge(
    private val bridgeActionExecutor: BridgeActionExecutor,
    private val bridgeResponseExecutor: BridgeResponseExecutor,
) {


    /**
     * Send a message to the bridge from the webclient.
     *
     * The action field is a string that signals the intent of the message
     * and the data field is a string that can be parsed into an expected javascript object.
     */
    @JavascriptInterface
    fun sendMessage(jsonString: String?) {
        // A null message is rejected with an exception before any parsing.
        if (jsonString == null) {
            throw JSONException("Invalid JSON payload received from the web client.")
        }
        val bridgePayload = JSONObject(jsonString)

        // Throws JSONException when "action" is missing. Non-string values are turned into their
        // string form.
        val action = bridgePayload.get("action").toString()
        // An object or array under "data" is passed on as serialized JSON text. A JSON null
        // becomes the string "null". The value is null only when the key is absent.
        val data = if (bridgePayload.has("data")) bridgePayload.get("data").toString() else null

        val bridgeAction = BridgeAction.newBridgeAction(action, data, bridgeActionExecutor)
        bridgeAction.execute()
    }

    /**
     * Executes an AppDidBecomeActive event in the web client
     */
    fun wakeApplication() {
        // This method and those below have no @JavascriptInterface, so only native code can call
        // them.
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.AppDidBecomeActive)
    }

    /**
     * Executes an AppDidEnterBackground event in the web client
     */
    fun sleepApplication() {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.AppDidEnterBackground)
    }

    /**
     * Executes an BackPressed event in the web client
     */
    fun backPressed() {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.BackPressed)
    }

    /**
     * Sends the push notification token to the web client.
     */
    fun sendPushToken(pushToken: String) {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.SetPushData(pushToken))
    }

    /**
     * Sends the push notification payload received by the host application to the web client.
     */
    fun sendPushNotificationPayload(notificationPayload: String?) {
        // A null payload reaches the web client as an empty data object.
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.NotificationPayload(notificationPayload))
    }

    /**
     * Sends credentials back to the web client upon completion of a login flow.
     */
    fun sendCredentials(credentials: String) {
        // If the credentials are not JSON object text, the web client gets the action without
        // data.
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.Credentials(credentials))
    }

    /**
     * Sends the OAuth auth state to the web client.
     */
    fun sendOAuthAuthState(authState: String) {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.OauthAuthState(authState))
    }

    /**
     * Sends the url closed event to the web client.
     */
    fun sendUrlClosed(data: JSONObject) {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.UrlClosed(data))
    }

    /**
     * Sends mobile app info to the web client.
     */
    fun sendMobileAppInfo() {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.MobileAppInfo)
    }

    /**
     * Sends app configuration values to the web client
     */
    fun sendAppConfig(appConfig: JSONObject) {
        bridgeResponseExecutor.invokeJavascriptCommand(BridgeResponse.AppConfigResponse(appConfig))
    }

}
