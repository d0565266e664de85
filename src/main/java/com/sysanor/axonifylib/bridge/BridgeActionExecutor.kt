package com.sysanor.axonifylib.bridge

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.sysanor.axonifylib.SysanorWebView
import com.sysanor.axonifylib.ExponentialBackoffHandler
import com.sysanor.axonifylib.ExternalLinkHandler
import com.sysanor.axonifylib.MobileReviewDelegate
import com.sysanor.axonifylib.SensitiveDataDelegate
import com.sysanor.axonifylib.UserCredentialHelper
import com.sysanor.axonifylib.WebViewActivityHandler
import com.sysanor.axonifylib.auth.SysanorAuthenticationHandler
import com.sysanor.axonifylib.auth.IdentityProviderParser
import com.sysanor.axonifylib.mdm.AppConfigParser
import com.sysanor.axonifylib.migration.MigrationHandler
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.Objects

/**
 * Class who actually carries out the bridge actions onto the activity.
 *
 */
class BridgeActionExecutor internal constructor(
    private val sysanorWebView: SysanorWebView,
    private val userCredentialHelper: UserCredentialHelper,
    private val webViewActivityHandler: WebViewActivityHandler,
    private val oAuth2Handler: SysanorAuthenticationHandler?,
    private val externalLinkHandler: ExternalLinkHandler?,
    private val mobileReviewDelegate: MobileReviewDelegate?,
    private val sensitiveDataDelegate: SensitiveDataDelegate?,
    private val migrationHandler: MigrationHandler?,
    private val exponentialBackoffHandler: ExponentialBackoffHandler? = null
) {
    /**
     * Work that touches the WebView, the activity or stored credentials is posted through this
     * handler so it runs on the main thread, whichever thread called in.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Created unstarted in init and may be swapped with setBackgroundThread; it is started lazily
     * on the first credentials retrieval.
     */
    private var backgroundThread: HandlerThread

    /**
     * Disables zooming and scaling in the internal
     * WebView that displays the app content.
     */
    fun disableScaling() {
        sysanorWebView.setScalingAndZooming(false)
    }

    /**
     * Enables zooming and scaling in the internal
     * WebView that displays the app content.
     */
    fun enableScaling() {
        sysanorWebView.setScalingAndZooming(true)
    }

    /**
     * Takes care of handling the web app has loaded action.
     * This will get called when the Sysanor web experience has
     * finished loading, which we use as a signal to hide the loading
     * view.
     */
    fun webAppLoaded() {
        webViewActivityHandler.webAppLoaded()
    }

    /**
     * Takes care of clearing the activity cache and shared credentials
     * to prepare application for next login.
     */
    fun resetApp() {
        // clearCache(true) also removes the WebView's disk cache. All three steps run on the main
        // thread because removeCredentials requires it. The activity is reset only after cache and
        // credentials are gone.
        mainThreadHandler.post {
            sysanorWebView.clearCache(true)
            removeCredentials()
            webViewActivityHandler.resetApp()
        }
    }

    /**
     * Attempts to request a push token and send it to the web.
     * Uses exponential backoff retry logic.
     */
    fun requestPushData() {
        // With no injected handler, a new one is built for each request and shut down in
        // onFinally; an injected handler is never quit here, so it can be reused.
        val handler = exponentialBackoffHandler ?: ExponentialBackoffHandler()

        handler.attempt(
            operation = { webViewActivityHandler.getGCMRegistrationId() },
            onSuccess = { token ->
                mainThreadHandler.post {
                    try {
                        // Only a successful token is forwarded. A JSON failure is logged, and the
                        // page gets no error reply.
                        sysanorWebView.sendPushToken(token)
                    } catch (e: JSONException) {
                        Log.e(LOG_TAG, "Failed to send push token to web", e)
                    }
                }
            },
            onCompleted = {
                // Clean up the handler if we created it internally
                if (exponentialBackoffHandler == null) {
                    handler.quitSafely()
                }
            }
        )
    }

    /**
     * Reads the pending notification payload and sends it to the page, both on the main thread.
     */
    fun requestPushNotificationPayload() {
        mainThreadHandler.post {
            val notificationPayload = webViewActivityHandler.getPushNotificationPayload()
            sysanorWebView.sendPushNotificationPayload(notificationPayload)
        }
    }

    /**
     * Handles back press handled action.
     *
     * @param payload (OPTIONAL) true if the back press has been handled, otherwise false if
     * the back key press should pass through to the activity. Defaults to false.
     */
    fun backPressHandled(payload: String?) {
        // True only for the text "true" in any letter case; null, empty or any other value counts
        // as not handled.
        val wasBackPressHandled = payload.toBoolean()

        // handle the back press on the main thread
        mainThreadHandler.post { webViewActivityHandler.backPressHandled(wasBackPressHandled) }
    }

    /**
     * Stores the user credentials.
     * @param payload the user credentials as JSON string.
     */
    fun storeCredentials(payload: String?) {
        // Runs on the calling thread; unlike retrieval and removal, storing is not moved to
        // another thread.
        userCredentialHelper.storeCredentials(payload)
    }

    /**
     * Retrieves the user credentials on a background thread and sends them to the web.
     */
    fun retrieveCredentials() {
        // The same thread is reused across calls once running, so repeated retrievals queue on one
        // looper.
        if (!backgroundThread.isAlive) {
            backgroundThread.start()
        }
        // Reading stored credentials happens off the main thread; only delivering them to the
        // WebView is posted back to the main thread.
        Handler(backgroundThread.looper).post {
            val storedCredentials = userCredentialHelper.retrieveCredentials()
            // now call the credentials retrieved handler on the main thread
            mainThreadHandler.post { sysanorWebView.sendCredentials(storedCredentials) }
        }
    }

    /**
     * A replacement thread may be passed in already started; otherwise it is started on the next
     * retrieval.
     */
    fun setBackgroundThread(thread: HandlerThread) {
        this.backgroundThread = thread
    }

    /**
     * Clears the stored credentials.
     */
    fun clearCredentials() {
        // do this on the main thread
        mainThreadHandler.post { removeCredentials() }
    }

    /**
     * Start OAuth login process.
     */
    fun oauthLogin(payload: String?) {
        // With no OAuth handler or a null payload the request is ignored and nothing is logged.
        if (this.oAuth2Handler != null && payload != null) {
            val idp = IdentityProviderParser.fromJSON(payload)
            if (idp != null) {
                idp.authenticate(oAuth2Handler)
            } else {
                Log.e(LOG_TAG, "oauthLogin - invalid identity provider in payload")
            }
        }
    }

    /**
     * Requests the OAuth 2 handler to check if the tokens are fresh.
     */
    fun reauthenticateOAuth() {
        // Returning early here lets the posted lambda use oAuth2Handler as non-null.
        if (this.oAuth2Handler == null) return
        mainThreadHandler.post { oAuth2Handler.checkTokenFreshness() }
    }

    /**
     * Opens a URL externally from the application.
     * If it fails for any reason, it will send back a message to the app so that the
     * page knows that it failed and can handle the action correctly.
     *
     * @param payload A JSON formatted string that must contain a field called "url" that
     * is the URL that should be opened, in the format of "https://path-to-url".
     */
    fun openUrl(payload: String?) {
        var urlString: String? = null

        try {
            // A null payload, malformed JSON or a missing "url" key all land in the catch below,
            // which replies with error 1000.
            val obj = JSONObject(payload)
            urlString = obj.getString("url")
        } catch (exception: Exception) {
            Log.e(LOG_TAG, "Error parsing the payload")

            // + handle the URL opened as an invalid URL
            // message needs to be posted on the main thread
            mainThreadHandler.post {
                try {
                    val errorObj = JSONObject()
                    errorObj.put("errorCode", 1000)
                    errorObj.put("errorName", "Parsing Error")
                    errorObj.put(
                        "errorDescription",
                        "Exception thrown while parsing the openUrl data object."
                    )
                    sysanorWebView.sendUrlClosed(errorObj)
                } catch (jsonException: JSONException) {
                    Log.e(
                        LOG_TAG,
                        "Failed to send the URL Closed Response to the web.",
                        jsonException
                    )
                }
            }
            // Stops here so a parse failure never reaches the URL checks or sends a second error.
            return
        }
        // Only http and https, checked ignoring case, are opened externally; any other scheme, or
        // an empty value, is offered to the WebView before being rejected.
        if (!urlString.isNullOrEmpty() && (urlString.lowercase(Locale.getDefault())
                .startsWith("http://") || urlString.lowercase(
                Locale.getDefault()
            ).startsWith(
                "https://"
            ))
        ) {
            // at this point we received a URL that is valid and could be deliverable
            val uri = Uri.parse(urlString)
            // With no external link handler, a valid URL is dropped and the page gets no reply.
            if (uri != null) {
                externalLinkHandler?.openExternalLink(uri)
            }
        } else {
            // the string was invalid, so we sent a response back to let the website
            // know that we could not open the URL
            // make sure everything inside this block runs on the main thread
            // so it won't crash the application due to requiring Ui operations
            mainThreadHandler.post {
                try {
                    // attempt to call the handling of the external URL inside the WebView
                    // just in case it's something that is designed for the WebView itself
                    val handledInternally = urlString != null && sysanorWebView.handleExternalUrl(urlString)

                    // the URL failed inside the WebView so we should send an error callback
                    if (!handledInternally) {
                        Log.e(LOG_TAG, "URL is not valid in openUrl")

                        // + handle the URL received because it was invalid
                        // need to build out the response for the URL that could not be opened
                        val errorObj = JSONObject()
                        // 1001 marks a well-formed payload with a URL that could not be used, as
                        // opposed to 1000 for an unreadable payload.
                        errorObj.put("errorCode", 1001)
                        errorObj.put("errorName", "Invalid URL")
                        errorObj.put(
                            "errorDescription",
                            "This is not a valid external URL."
                        )
                        sysanorWebView.sendUrlClosed(errorObj)
                    }
                } catch (jsonException: JSONException) {
                    Log.e(
                        LOG_TAG,
                        "Failed to send the URL Closed Response to the web.",
                        jsonException
                    )
                }
            }
        }
    }

    /**
     * Handles authentication required action.
     *
     * @param payload JSON formatted payload containing the error code.
     */
    fun authenticationRequired(payload: String?) {
        // The activity is always notified; errorCode stays null when the payload is null,
        // malformed or has no errorCode key.
        mainThreadHandler.post {
            // set the default error code to null unless we find one assigned in the data object
            // coming in via the payload
            var errorCode: Int? = null

            try {
                // parse the payload to get the errorCode
                val valuesObj = JSONObject(payload)

                // get the error code in the payload if the key is available
                if (valuesObj.has("errorCode")) {
                    // A present but non-numeric value throws, is logged, and leaves errorCode
                    // null.
                    errorCode = valuesObj.getInt("errorCode")
                }
            } catch (exception: Exception) {
                Log.e(
                    LOG_TAG,
                    "An error occurred while parsing the JSON payload.",
                    exception
                )
            }

            // call into the Activity with the payload information
            webViewActivityHandler.authenticationRequired(errorCode)
        }
    }

    /**
     * Shows the mobile app review UI.
     */
    fun showReviewMobileApp() {
        // Does nothing without a delegate, and runs on the calling thread.
        if (mobileReviewDelegate != null) {
            mobileReviewDelegate.showReviewMobileApp()
        }
    }

    /**
     * Retrieves mobile app info from the sysanorWebView.
     */
    fun getMobileAppInfo() {
        // send the response to the WebView on the main thread
        mainThreadHandler.post { sysanorWebView.sendMobileAppInfo() }
    }

    /**
     * Request the app configuration values.
     * @param payload a json string with keys corresponding to the value of the app config
     * requested such as isDebug or runtimeEnvironment.
     */
    fun getAppConfig(payload: String?) {
        // if we do not have a reference to the context of the application, we won't be able
        // to access the app config values, therefore they could not be returned
        val context = sysanorWebView.context

        // verify the context is not null
        if (context == null) {
            // Returning here leaves the page with no response to its config request.
            Log.d(LOG_TAG, "getAppConfig - context is null")
            return
        }

        // verify the payload is not null
        if (payload == null) {
            Log.d(LOG_TAG, "getAppConfig - payload is null")
            return
        }

        // get the JSON string of app config values
        val appConfigJSON = AppConfigParser.getAppConfigJSON(context, payload)

        // post the result to the web page on the main thread
        mainThreadHandler.post { sysanorWebView.sendAppConfig(appConfigJSON) }
    }

    /**
     * Handles removing credentials and the associated UI.
     *
     * NOTE: This method MUST always be called on the main thread.
     */
    fun removeCredentials() {
        // Clears local credentials first, then any OAuth state, then migration instructions; the
        // optional handlers are skipped when absent.
        userCredentialHelper.removeCredentials()
        if (this.oAuth2Handler != null) {
            oAuth2Handler.clearAuthState()
        }
        if (this.migrationHandler != null) {
            migrationHandler.resetMigrationInstructions()
        }
    }

    /**
     * Parses the payload to check if screen should hide or show sensitive content.
     *
     * @param payload A JSON formatted string that must contain a boolean field called "shouldHideSensitiveContent"
     */
    fun toggleSensitiveContent(payload: String?) {
        try {
            // A null payload throws from requireNonNull and is caught below together with JSON
            // errors; the page is not told about the failure.
            val shouldHideSensitiveContent =
                JSONObject(Objects.requireNonNull(payload)).getBoolean(
                    "shouldHideSensitiveContent"
                )
            // The delegate is called on the calling thread, not posted to the main thread.
            if (sensitiveDataDelegate != null) {
                sensitiveDataDelegate.toggleSensitiveContent(shouldHideSensitiveContent)
            }
        } catch (exception: Exception) {
            Log.e(
                LOG_TAG,
                "Unable to parse the payload for toggleSensitiveContent",
                exception
            )
        }
    }

    companion object {
        private const val LOG_TAG = "BridgeActionExecutor"
        /**
         * Name given to the background thread used for credential retrieval.
         */
        private const val CREDENTIALS_RETRIEVAL_THREAD = "CredentialsRetrievalThread"
    }

    /**
     * Constructs a BridgeActionExecutor instance.
     * @param sysanorWebView The web view to callback javascript.
     * @param userCredentialHelper Helper to manage user credentials.
     * @param webViewActivityHandler Callback to WebViewActivity.
     * @param exponentialBackoffHandler handler used to retry the push token
     * request using an exponential backoff algorithm
     */
    init {
        // Only created here; it is started on demand in retrieveCredentials.
        backgroundThread = HandlerThread(CREDENTIALS_RETRIEVAL_THREAD)
    }
}
