package com.sysanor.axonifylib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher

import com.sysanor.axonifylib.auth.SysanorAuthenticationHandler
import com.sysanor.axonifylib.bridge.BridgeActionExecutor
import com.sysanor.axonifylib.bridge.BridgeResponseExecutor
import com.sysanor.axonifylib.bridge.JavascriptBridge
import com.sysanor.axonifylib.mdm.AppConfigKey
import com.sysanor.axonifylib.migration.MigrationHandler

import java.net.URISyntaxException
import java.util.Arrays
import java.util.Objects

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SysanorWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : WebView(context, attrs, defStyle) {

    companion object {
        private const val JAVASCRIPT_BRIDGE_NAME = "SysanorAndroid"
        private const val LOG_TAG = "SysanorWebView"
    }

    private var webViewActivityHandler: WebViewActivityHandler? = null
    private var runtimePermissionManager: RuntimePermissionManager? = null
    private var sysanorWebChromeClientHandler: SysanorWebChromeClientHandler? = null
    private var authenticationHandler: SysanorAuthenticationHandler? = null
    private var externalLinkHandler: ExternalLinkHandler? = null
    private var migrationHandler: MigrationHandler? = null
    private var sensitiveDataDelegate: SensitiveDataDelegate? = null
    @JvmField
    var mJavascriptBridge: JavascriptBridge? = null
    private var mobileReviewDelegate: MobileReviewDelegate? = null

    private val userCredentialHelper = UserCredentialHelper(context)

    /**
     * Holds at most one pending chooser callback, set by onShowFileChooser and cleared by
     * onFileSelected or destroy.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    private var uploadActivityResultLauncher: ActivityResultLauncher<WebChromeClient.FileChooserParams>? =
        null

    /**
     * Downloads are handed to an external app via ACTION_VIEW with the server's MIME type. A null
     * or unparsable URL, or no matching app, shows a toast instead.
     */
    private fun configureDownloadListener() {
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url == null) {
                showDownloadFailedToast()
                return@setDownloadListener
            }

            // note: we cannot simply use `URL` class to parse the `url` variable because it may
            // be a local blob URL, which makes `URL` throw
            // (ex. `java.net.MalformedURLException: unknown protocol: blob`).
            // instead, we'll lean on `Uri` class
            val downloadUri = Uri.parse(url)
            if (downloadUri == null) {
                showDownloadFailedToast()
                return@setDownloadListener
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(downloadUri, mimeType)

            if (context == null) {
                showDownloadFailedToast()
                return@setDownloadListener
            }

            val packageManager = context.packageManager

            if (packageManager == null) {
                showDownloadFailedToast()
                return@setDownloadListener
            }

            // startActivity is only reached when some app resolves the intent, as it would
            // otherwise throw ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
                return@setDownloadListener
            }

            showDownloadFailedToast()
        }
    }

    private fun showDownloadFailedToast() {
        // The toast is shown only when the context is an Activity that is not finishing.
        val activity = context as? Activity
        if (activity != null && !activity.isFinishing) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the isChild styled attribute, defaulting to false; the typed array is recycled even if
     * the read throws.
     */
    private fun isChildWebViewAttributeSet(context: Context, attrs: AttributeSet?): Boolean {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SysanorWebView,
            0, 0
        )
        try {
            return typedArray.getBoolean(R.styleable.SysanorWebView_isChild, false)
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Builds the capability object appended to the launch URL. Optional keys such as openUrl,
     * nativeAuth, shouldShowReset and pushNotifications are absent, not false, when their handler
     * is unset.
     */
    @Throws(JSONException::class)
    fun getSupportedFeatures(): JSONObject {
        return JSONObject().apply {
            // add the basics
            put("nativeAndroidFullscreenEnabled", true)

            // add file upload and user credential support attributes
            put("fileUploadEnabled", true)
            put("userCredentials", userCredentialHelper.doesSupportUserCredentials())

            // add auth provider support attributes
            put(
                "arbitraryAuthenticationProviders",
                authenticationHandler != null
            )
            authenticationHandler?.let {
                val nativeAuthenticationObject = JSONObject().apply {
                    put(
                        "supportsArbitrarySchemes",
                        false
                    )
                    // Schemes are passed through sanitizeRedirectSchemes before being advertised
                    // to the page.
                    val sanitizedSchemes: List<String> =
                        SysanorLibUtils.sanitizeRedirectSchemes(
                            it.supportedRedirectUriSchemes()
                        )
                    put("supportedSchemes", JSONArray(sanitizedSchemes))
                }
                put("nativeAuth", nativeAuthenticationObject)
            }

            // add external link support attributes (if necessary)
            externalLinkHandler?.let {
                put("openUrl", it.doesSupportExternalLinks())
            }

            // if `webViewActivityHandler` is available, add those support attributes
            webViewActivityHandler?.let { handler ->
                put("shouldShowReset", handler.shouldShowReset())
                put("pushNotifications", handler.enablePushNotifications())
            }

            // add app config support attributes
            val appConfigObject = JSONObject().apply {
                put("enabled", true)
                put("supportsArbitraryKeys", false)
                put("supportedKeys", JSONArray(AppConfigKey.availableKeys()))
            }
            put("appConfig", appConfigObject)
        }
    }

    fun setMobileReviewDelegate(mobileReviewDelegate: MobileReviewDelegate) {
        this.mobileReviewDelegate = mobileReviewDelegate
    }

    fun setAuthenticationHandler(authenticationHandler: SysanorAuthenticationHandler?) {
        // The handler may be set only once. A second call throws even when passing null, while an
        // initial null leaves the slot free for a later call.
        if (this.authenticationHandler != null) {
            throw SysanorAuthenticationHandler.AlreadyDefined(
                "An SysanorAuthenticationHandler has already been declared."
            )
        }
        this.authenticationHandler = authenticationHandler
    }

    fun setExternalLinkHandler(externalLinkHandler: ExternalLinkHandler) {
        this.externalLinkHandler = externalLinkHandler
    }

    internal fun setWebViewActivityHandler(webViewActivityHandler: WebViewActivityHandler) {
        this.webViewActivityHandler = webViewActivityHandler
    }

    /**
     * Sets an [sysanorWebChromeClientHandler] to handle web view events that are triggered by a [WebChromeClient]. The handler must be set to use those features.
     *
     * @param sysanorWebChromeClientHandler an instance of [SysanorWebChromeClientHandler]
     */
    fun setSysanorWebChromeClientHandler(sysanorWebChromeClientHandler: SysanorWebChromeClientHandler?) {
        this.sysanorWebChromeClientHandler = sysanorWebChromeClientHandler
    }

    fun setRuntimePermissionManager(runtimePermissionManager: RuntimePermissionManager) {
        this.runtimePermissionManager = runtimePermissionManager
    }

    fun setMigrationHandler(migrationHandler: MigrationHandler) {
        this.migrationHandler = migrationHandler
    }

    /**
     * Sets a [SensitiveDataDelegate] needed for handling visibility of sensitive data, like OAuth2 tokens.
     *
     * @param sensitiveDataDelegate a delegate for handling sensitive data
     */
    fun setSensitiveDataDelegate(sensitiveDataDelegate: SensitiveDataDelegate) {
        this.sensitiveDataDelegate = sensitiveDataDelegate
    }

    private inner class SysanorWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.d(LOG_TAG, String.format("shouldOverrideUrlLoading: %s", url))
            // Pages on the application's own host stay inside the WebView with zoom disabled.
            // Login and training-homepage URLs additionally notify the migration handler when one
            // is set.
            if (SysanorLibUtils.isHostTheSame(
                    SysanorLibDataStore.getApplicationURL(context),
                    url
                )
            ) {
                setScalingAndZooming(false)

                if (migrationHandler == null) {
                    return false
                }

                if (SysanorLibUtils.isLoginUrl(url)) {
                    migrationHandler?.onLoginRequired()
                }

                if (SysanorLibUtils.isTrainingHomepage(url)) {
                    migrationHandler?.onSuccessfulLogin()
                }

                return false
            }

            // if we can't handle it as an external link...
            return if (handleExternalUrl(url)) true else {
                setScalingAndZooming(true)
                false
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val handled = webViewActivityHandler?.handleOnReceivedSslError(handler, error)
            // A null result (no activity handler) counts as unhandled as well as false, so the
            // load is cancelled unless the handler explicitly reports it took over the error.
            if (handled != true) {
                handler.cancel()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            val errorMessage = String.format(
                "onReceivedError: errorCode(%d) description(%s) failingUrl(%s)",
                errorCode,
                description,
                failingUrl
            )
            Log.e(LOG_TAG, errorMessage)
            webViewActivityHandler?.onReceivedError(errorCode, description, failingUrl)
        }
    }

    private inner class SysanorWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) return
            runtimePermissionManager?.requestPermissionsForWebViewRequest(request) { granted ->
                if (granted) {
                    // Granting passes back every resource the page asked for.
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val message = StringBuffer(consoleMessage.message())
            var level: ConsoleMessage.MessageLevel? = consoleMessage.messageLevel()
            if (level === ConsoleMessage.MessageLevel.LOG) {
                // Look for the debug marker in the message text and assign the right level to the message.
                if (message.indexOf("[DEBUG]") >= 0) {
                    level = ConsoleMessage.MessageLevel.DEBUG
                }
            } else if (level === ConsoleMessage.MessageLevel.ERROR) {
                // no level is left for a fatal error, which is logged as an assert
                if (message.indexOf("[FATAL]") >= 0) {
                    level = null
                }
            }
            when (level) {
                ConsoleMessage.MessageLevel.ERROR -> Log.e(
                    "Sysanor Web",
                    message.toString()
                )
                ConsoleMessage.MessageLevel.WARNING -> Log.w(
                    "Sysanor Web",
                    message.toString()
                )
                ConsoleMessage.MessageLevel.LOG -> Log.i(
                    "Sysanor Web",
                    message.toString()
                )
                ConsoleMessage.MessageLevel.DEBUG -> Log.d(
                    "Sysanor Web",
                    message.toString()
                )
                ConsoleMessage.MessageLevel.TIP -> Log.v(
                    "Sysanor Web",
                    message.toString()
                )
                else -> Log.println(Log.ASSERT, "Sysanor Web", message.toString())
            }
            // Returning true marks the message as handled, so WebView does not log it again
            // itself.
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            sysanorWebChromeClientHandler?.onProgressChanged(newProgress)
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // grant geolocation to the application's origin without retaining the decision;
            // other origins are denied
            val allowed = SysanorLibUtils.isHostTheSame(
                SysanorLibDataStore.getApplicationURL(context),
                origin
            )
            // The decision is not retained, so the prompt is asked again on each request.
            callback.invoke(origin, allowed, false)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            val isCaptureEnabled = fileChooserParams.isCaptureEnabled
            val acceptedMimeTypes = Arrays.toString(fileChooserParams.acceptTypes)

            Log.d(
                LOG_TAG,
                "onShowFileChooser - isCaptureEnabled: $isCaptureEnabled; acceptTypes: $acceptedMimeTypes"
            )

            // Returning false without a live Activity or permission manager tells WebView no
            // chooser was shown.
            val activity = context as? Activity
                ?: // SAFETY: the `context` variable is populated because `SysanorWebView` extends
                // `View` which itself has a `context` property (to which we have access because
                // this method is executed within the context of the `SysanorWebView`
                return false
            if (activity.isFinishing) return false
            if (runtimePermissionManager == null) return false
            runtimePermissionManager?.performWithFileChooserPermission { hasPermission ->
                if (hasPermission) {
                    // cancel the previous callback
                    this@SysanorWebView.filePathCallback?.onReceiveValue(null)
                    val uploadActivityResultLauncher = uploadActivityResultLauncher
                    if (uploadActivityResultLauncher == null) {
                        Log.e(
                            LOG_TAG,
                            "onShowFileChooser - uploadActivityResultLauncher is null"
                        )
                        filePathCallback.onReceiveValue(null)
                    } else {
                        // The callback is stored before launching so that onFileSelected can
                        // deliver the picked files to this chooser rather than an older one.
                        this@SysanorWebView.filePathCallback = filePathCallback
                        uploadActivityResultLauncher.launch(fileChooserParams)
                    }
                } else {
                    // a refused camera opens no chooser: the page's file input is answered now
                    filePathCallback.onReceiveValue(null)
                }
            }
            return true
        }

        override fun onCreateWindow(
            parent: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Returning false without a handler means no child window is created for window.open
            // or target links.
            val handler = sysanorWebChromeClientHandler ?: return false
            // open the new window in a child web view container driven by the handler
            val childWebView = ChildWebViewContainer(parent.context)
            childWebView.initialize(handler, resultMsg)
            childWebView.show()
            return true
        }

        override fun onCloseWindow(view: WebView) {
            super.onCloseWindow(view)
            // Only views hosted in a ChildWebViewContainer are destroyed; other views are left
            // alone.
            ChildWebViewContainer.getContainerFor(view)?.destroy()
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            sysanorWebChromeClientHandler?.showCustomView(view, callback)
        }

        override fun onHideCustomView() {
            sysanorWebChromeClientHandler?.hideCustomView()
        }
    }

    init {
        this.webChromeClient = SysanorWebChromeClient()
        this.webViewClient = SysanorWebViewClient()

        val webSettings = settings
        webSettings.useWideViewPort = false
        webSettings.loadWithOverviewMode = true
        webSettings.displayZoomControls = false
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.savePassword = true
        webSettings.saveFormData = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.textSize = WebSettings.TextSize.NORMAL
        webSettings.textZoom = 100
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Required for onCreateWindow to be called; the setting above lets scripts open windows
        // without a user gesture.
        webSettings.setSupportMultipleWindows(true)
        setScalingAndZooming(false)
        configureDownloadListener()
    }

    @Throws(RuntimeException::class)
    fun loadWebview(
        url: String,
        shouldShowLogin: Boolean,
        isInSysanorApp: Boolean,
        navPosition: SysanorWebViewFragment.NavPosition
    ) {
        // Both handlers are preconditions; the bridge executor below takes the activity handler as
        // non-null.
        if (webViewActivityHandler == null) {
            throw RuntimeException("No WebViewActivityHandler defined. Use `setWebViewActivityHandler`.")
        }

        if (runtimePermissionManager == null) {
            throw RuntimeException("No RuntimePermissionManager defined. Use `setRuntimePermissionManager`.")
        }

        // If building the feature JSON fails, the page is still loaded with the plain url.
        var loadingUrl = url
        if (url.isEmpty()) {
            throw RuntimeException("Invalid url")
        }
        val reviewsResponseListenerSet = mobileReviewDelegate != null

        // The stored application URL is the host reference that shouldOverrideUrlLoading,
        // geolocation prompts and handleBackPress compare against, so it must be written before
        // the first load.
        SysanorLibDataStore.setApplicationURL(context, url)

        val bridgeActionExecutor = BridgeActionExecutor(
            this,
            userCredentialHelper,
            webViewActivityHandler!!,
            authenticationHandler,
            externalLinkHandler,
            mobileReviewDelegate,
            sensitiveDataDelegate,
            migrationHandler
        )
        val bridgeResponseExecutor = BridgeResponseExecutor(this)
        mJavascriptBridge = JavascriptBridge(bridgeActionExecutor, bridgeResponseExecutor)
        // The bridge is registered before loadUrl because an injected interface only becomes
        // visible to page JavaScript on the next page load; the web app then reaches it as the
        // global SysanorAndroid.
        addJavascriptInterface(mJavascriptBridge!!, JAVASCRIPT_BRIDGE_NAME)
        runtimePermissionManager?.requestPushNotificationPermissionIfNeeded()
        try {
            val supportedFeatures = getSupportedFeatures()
            // Launch-specific flags are added on top of getSupportedFeatures; launchTimestamp is
            // epoch milliseconds from the device clock.
            supportedFeatures.put("mobileReviews", reviewsResponseListenerSet)
            supportedFeatures.put("shouldShowLogin", shouldShowLogin)
            supportedFeatures.put("isInSysanorApp", isInSysanorApp)
            supportedFeatures.put("navPosition", navPosition.toString())
            supportedFeatures.put("allowChildWebViews", true)
            supportedFeatures.put("launchTimestamp", System.currentTimeMillis())
            supportedFeatures.put("mobileAppInfo", true)
            loadingUrl = SysanorLibUtils.addSupportedFeaturesToURL(supportedFeatures, url)
        } catch (jsonError: JSONException) {
            Log.e(LOG_TAG, "Error getting supported features.", jsonError)
        }
        Log.i(LOG_TAG, String.format("Loading in SysanorWebView: %s, shouldShowLogin: %b", loadingUrl, shouldShowLogin))

        this.loadUrl(loadingUrl)
    }

    fun setScalingAndZooming(enabled: Boolean) {
        // execute in the main thread handler
        Handler(Looper.getMainLooper()).post {
            setVerticalScrollBarEnabled(enabled)
            setHorizontalScrollBarEnabled(enabled)
            settings.setSupportZoom(enabled)
            settings.setBuiltInZoomControls(enabled)
        }
    }

    fun wakeApplication() {
        mJavascriptBridge?.wakeApplication()
    }

    fun sleepApplication() {
        mJavascriptBridge?.sleepApplication()
    }

    /**
     * On the application's host, back navigation is handed to the web app through the bridge, and
     * true is returned without calling goBack. Elsewhere, WebView history is used. False means
     * there is nothing to go back to, so the caller handles it.
     */
    fun handleBackPress(): Boolean {
        if (canGoBack()) {
            val applicationURL = SysanorLibDataStore.getApplicationURL(context)
            if (SysanorLibUtils.isHostTheSame(applicationURL, url)) {
                if (mJavascriptBridge != null) {
                    mJavascriptBridge?.backPressed()
                    return true
                }
            }
        }
        if (canGoBack()) {
            goBack()
            return true
        }
        return false
    }

    @Throws(JSONException::class)
    fun sendPushToken(pushToken: String) {
        mJavascriptBridge?.sendPushToken(pushToken)
    }

    /** Forwards the given payload to the web view via the JS bridge.
     * The payload is expected to be a properly formatted JSON string.
     *
     * @param payload
     */
    fun sendPushNotificationPayload(payload: String?) {
        mJavascriptBridge?.sendPushNotificationPayload(payload)
    }

    fun sendCredentials(credentials: String) {
        mJavascriptBridge?.sendCredentials(credentials)
    }

    @Throws(JSONException::class)
    fun sendOAuthAuthState(authState: String) {
        mJavascriptBridge?.sendOAuthAuthState(authState)
    }

    fun sendUrlClosed(data: JSONObject) {
        mJavascriptBridge?.sendUrlClosed(data)
    }

    fun sendMobileAppInfo() {
        mJavascriptBridge?.sendMobileAppInfo()
    }

    fun sendAppConfig(appConfig: JSONObject) {
        mJavascriptBridge?.sendAppConfig(appConfig)
    }

    override fun destroy() {
        // resume the view and its timers before destroying it, and cancel any pending
        // file chooser callback
        onResume()
        resumeTimers()
        // A pending file chooser is answered with null so the page's file input is not left
        // waiting.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.destroy()
    }

    /**
     * Handles an external URL that should be routed outside the current WebView. For example,
     * emails are routed to an email app and other non-web schemes to an app that can handle
     * them; URLs with an HTTP(S) scheme are left unhandled.
     *
     * This method should be used by subscribing to a [WebViewClient.shouldOverrideUrlLoading]
     * event and delegating any external URLs to this method.
     *
     * @param url A [String] representing the URL
     *
     * @return A [Boolean] indicating whether [url] has been processed
     */
    fun handleExternalUrl(url: String): Boolean {
        // Java's `URL` class can blow up on blob URLs (ex. `java.net.MalformedURLException:
        // unknown protocol: blob`), so we lean on Android's `Uri` class, which does not carry
        // this risk
        Objects.requireNonNull(url)
        // normalizeScheme lowercases the scheme, so "MAILTO:" or "Intent:" still match the
        // lowercase branches below.
        val uri = Uri.parse(url).normalizeScheme()
        // A relative URI has no scheme and falls into the null check below, returning false so the
        // WebView loads it itself.
        val scheme = if (uri.isAbsolute) uri.scheme else null

        if (scheme == null) {
            Log.i(LOG_TAG, String.format("Unable to handle relative url `%s`", url))

            return false
        }

        when (scheme) {
            "intent" -> {
                val intent = try {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } catch (e: URISyntaxException) {
                    Log.e(LOG_TAG, "handleExternalUrl - unable to parse intent from uri")
                    return false
                }
                // Like a browser, the link may only reach browsable activities: the page's
                // component and selector are dropped.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null

                val packageManager = context.packageManager ?: return false

                val activityInfo =
                    intent.resolveActivityInfo(packageManager, PackageManager.MATCH_DEFAULT_ONLY)
                // An intent: URI is only started when its resolved activity is exported. With
                // MATCH_DEFAULT_ONLY, only activities accepting the default and browsable
                // categories are considered.
                if (activityInfo != null && activityInfo.exported) {
                    context.startActivity(intent)
                } else {
                    Log.e(LOG_TAG, "handleExternalUrl - failed to get matching activity for intent")
                    return false
                }
            }
            "mailto" -> {
                // email urls are routed to the default email app; without one the url is not handled
                try {
                    context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
            "https", "http" -> {
                // http(s) URLs are not handled here
                return false
            }
            else -> {
                // for non-`intent`, non-`mailto`, non-`https`, and non-`http` schemes, we'll try to
                // delegate to the default application that can handle this type

                val intent = Intent(Intent.ACTION_VIEW, uri)

                if (existsActivityForExternalIntent(intent)) {
                    context.startActivity(intent)
                } else {
                    return false
                }
            }
        }

        // True tells shouldOverrideUrlLoading the URL was consumed, so the WebView does not
        // navigate to it.
        return true
    }

    /**
     * Determines whether an Activity exists to handle the given [Intent]. This is used e.g. prior
     * trying to open a deeplink; a reliable way to determine whether a suitable App installed on
     * the device to parse the deeplink.
     *
     * @param intent The [Intent] that should be routed
     * @return Whether an Activity exists to handle the given [Intent]
     */
    fun existsActivityForExternalIntent(intent: Intent): Boolean {
        val packageManager = context.packageManager
        val queryIntentActivities = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        // True when at least one default-category activity matches; the other branch of
        // handleExternalUrl starts the intent only in that case.
        return queryIntentActivities.isNotEmpty()
    }

    fun onFileSelected(result: UploadActivityContractResult) {
        when (result) {
            is UploadActivityContractResult.Success -> {
                // The chosen URIs go to the callback stored by onShowFileChooser.
                filePathCallback?.onReceiveValue(result.uris)
            }
            is UploadActivityContractResult.Camera -> {
                // notify the media library about the new file so that we can include it in
                // the Gallery (for example)
                MediaScannerConnection.scanFile(context, arrayOf(result.uri.toString()), null, null)
                filePathCallback?.onReceiveValue(arrayOf(result.uri))
            }
            is UploadActivityContractResult.Failure -> {
                Log.e(LOG_TAG, "File selection failed - ${result.message}")
                filePathCallback?.onReceiveValue(null)
            }
        }
        // Cleared after every result so a later destroy or chooser does not answer the same
        // callback a second time.
        filePathCallback = null
    }

    fun setUploadActivityResultLauncher(launcher: ActivityResultLauncher<WebChromeClient.FileChooserParams>) {
        this.uploadActivityResultLauncher = launcher
    }
}
