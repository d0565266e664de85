/*
 * Forwards calls from the web view layer to the host's interaction listener, the fragment, and the
 * optional multi-tenant and push notification delegates. Reset and push support are reported as
 * available only when the matching delegate was supplied, and without that delegate those calls do
 * nothing or return null.
 */
package com.sysanor.axonifylib

import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler

internal class WebViewActivityHandler(private val onFragmentInteractionListener: SysanorWebViewFragment.OnFragmentInteractionListener,
                             private val multiTenantDelegate: SysanorWebViewFragment.MultiTenantDelegate?,
                             private val sysanorPushNotificationDelegate: SysanorWebViewFragment.SysanorPushNotificationDelegate?,
                             private val sysanorWebViewFragment: SysanorWebViewFragment) {
    fun webAppLoaded() {
        sysanorWebViewFragment.webAppLoaded()
    }

    fun shouldShowReset() : Boolean {
        return multiTenantDelegate != null
    }

    fun authenticationRequired(errorCode: Int?) {
        sysanorWebViewFragment.authenticationRequired(errorCode?.let { SysanorError.getErrorFromSubCode(it) })
    }

    // no-op for this implementation
    fun handleOnReceivedSslError(handler: SslErrorHandler, error: SslError) : Boolean {
        // Always returns false and never touches the handler.
        return false
    }

    fun enablePushNotifications() : Boolean {
        return sysanorPushNotificationDelegate != null
    }

    companion object {
        private const val LOG_TAG = "WebViewActivityHandler"
    }

    fun resetApp() {
        multiTenantDelegate?.resetApp()
    }

    fun getGCMRegistrationId() : String? {
        return sysanorPushNotificationDelegate?.getGCMRegistrationId()
    }

    fun getPushNotificationPayload() : String? {
        // The payload is cleared on the delegate right after it is read, so the caller gets the
        // value as it was before clearing.
        return sysanorPushNotificationDelegate?.getPushNotificationPayload().also {
            sysanorPushNotificationDelegate?.clearPushNotificationPayload()
        }
    }

    fun backPressHandled(pressHandled: Boolean) {
        onFragmentInteractionListener.backPressHandled(pressHandled)
    }

    fun onReceivedError(errorCode: Int, description: String, failingUrl: String) {
        // The sub code is mapped to a SysanorError, which is logged with its code and sub code and
        // then passed to the listener.
        with (SysanorError.getErrorFromSubCode(errorCode)) {
            Log.e(LOG_TAG, String.format("Raising an SysanorError: errorCode: %d, subCode: %d", this.errorCode, this.subCode))
            onFragmentInteractionListener.sysanorError(this)
        }
    }
}
