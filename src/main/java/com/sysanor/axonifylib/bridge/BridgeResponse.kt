package com.sysanor.axonifylib.bridge

import java.util.Locale

import org.json.JSONObject

/**
 * Command Pattern:
 * The class type represents a response action that the bridge can invoke in the web client.
 * The data associated with the response (i.e. a payload in the case of a message) is represented
 * by the parameter passed to the class constructor.
 *
 * ToString is used to get the webapp action or filter for the BridgeResponse. This string is the
 * class name with the first character changed to lower case, as the webapp camelCases its actions/filters.
 */
sealed class BridgeResponse {

    /**
     * Final, so the data classes and data objects below don't generate their own toString. The
     * result is the action name the web client receives, so renaming a subclass changes the action
     * it gets.
     */
    final override fun toString(): String {
        // All subclasses are named, so simpleName is present here.
        val name = this::class.simpleName!!
        if (name.isEmpty()) return name
        // Locale.ROOT keeps the result the same on every device locale, e.g. "OauthAuthState"
        // becomes "oauthAuthState".
        return name[0].toString().lowercase(Locale.ROOT) + name.substring(1)
    }

    data object AppDidBecomeActive : BridgeResponse()

    data object AppDidEnterBackground : BridgeResponse()

    data class SetPushData(val pushToken: String) : BridgeResponse()

    data class NotificationPayload(val payload: String?) : BridgeResponse()

    data object BackPressed : BridgeResponse()

    data class Credentials(val credentials: String) : BridgeResponse()

    data class OauthAuthState(val authState: String) : BridgeResponse()

    data class UrlClosed(val payload: JSONObject) : BridgeResponse()

    data object MobileAppInfo : BridgeResponse()

    data class AppConfigResponse(val appConfig: JSONObject) : BridgeResponse()
}
