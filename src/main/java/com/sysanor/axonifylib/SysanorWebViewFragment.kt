package com.sysanor.axonifylib

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.sysanor.axonifylib.auth.SysanorAuthenticationHandler
import com.sysanor.axonifylib.chromecustomtabs.CustomTabActivityHelper
import com.sysanor.axonifylib.migration.MigrationHandler
import com.sysanor.axonifylib.migration.MigrationInstructionsView
import java.io.Serializable
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

/**
 * This fragment provides an easy way to reuse the Sysanor WebView at multiple places in your app.
 */
class SysanorWebViewFragment : Fragment() {

    /**
     * The host activity must implement this, or view creation throws. The other interfaces are
     * optional.
     */
    interface OnFragmentInteractionListener {
        fun sysanorError(sysanorError: SysanorError)
        fun readyToLoad()
        fun backPressHandled(handled: Boolean)
        fun getSysanorAuthenticationHandler(): SysanorAuthenticationHandler?
    }
    interface SysanorPushNotificationDelegate {
        fun getGCMRegistrationId(): String?
        fun getPushNotificationPayload(): String?
        fun clearPushNotificationPayload()
    }
    interface OnFullscreenVideoListener {
        fun toggleFullscreenVideo(showFullscreen: Boolean)
    }
    interface MultiTenantDelegate {
        fun resetApp()
    }
    interface AuthenticationDelegate {
        fun authenticationRequired(sysanorError: SysanorError?)
    }
    interface MigrationInstructionsProvider {
        fun getMigrationInstructions(): String?
        fun resetMigrationInstructions()
        fun onSuccessfulLogin()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SysanorWebViewFragment {
            return newInstance(Bundle())
        }

        @JvmStatic
        fun newInstance(args: Bundle): SysanorWebViewFragment {
            val fragment = SysanorWebViewFragment()
            fragment.arguments = args
            return fragment
        }

        const val ARG_SPLASH_COLOR = "splashScreenColor"
        const val ARG_NAV_POSITION = "navPosition"
        const val ARG_FILE_SELECTED_REQUEST_CODE = "uploadHandlerFileSelectedRequestCode"
        private const val ARG_IS_IN_SYSANOR_APP =  "isInSysanorApp"
        private const val MAIN_WEBVIEW_ID = 234234
        /**
         * Both timeouts are in seconds and are converted to milliseconds where used.
         */
        private const val CHILD_WEBVIEW_TIMEOUT_SECONDS = 3 * 60
        private const val SPLASH_SCREEN_TIMEOUT_SECONDS = 25
        private const val LOG_TAG = "SysanorWebViewFragment"
        private const val ARG_PREVIOUS_URL = "previousURL"
    }

    // Views
    private lateinit var mCustomViewContainer: ConstraintLayout
    private lateinit var mWebView: SysanorWebView
    private lateinit var mChildWebViewLayout: ChildWebViewLayout
    private lateinit var mSplashScreenLayout: ConstraintLayout
    private lateinit var mSplashProgress: ProgressBar
    private lateinit var mMigrationInstructionsContainer: LinearLayout
    private lateinit var mUploadActivityResultLauncher: ActivityResultLauncher<WebChromeClient.FileChooserParams>

    // Handlers/Helpers
    private val mCustomTabActivityHelper = CustomTabActivityHelper()
    /**
     * Posts to the main looper so view changes run on the UI thread whichever thread calls these
     * methods.
     */
    private val mMainThreadHandler: Handler = Handler(Looper.getMainLooper())

    // Delegates/Listeners
    private var mOnFullscreenVideoListener: OnFullscreenVideoListener? = null
    private var mEnabledFeaturesDelegate: EnabledFeaturesDelegate? = null
    private var mAuthenticationDelegate: AuthenticationDelegate? = null
    private var mMultiTenantDelegate: MultiTenantDelegate? = null
    private var mSysanorPushNotificationDelegate: SysanorPushNotificationDelegate? = null
    private var mMobileReviewDelegate: MobileReviewDelegate? = null
    private var mSensitiveDataDelegate: SensitiveDataDelegate? = null
    private var mMigrationInstructionsProvider: MigrationInstructionsProvider? = null
    private lateinit var mListener: OnFragmentInteractionListener

    // Fragment arguments
    private var mSplashScreenColor: Int = 0
    private var mNavPosition: NavPosition = NavPosition.DEFAULT_POSITION
    private var mIsInSysanorApp = false

    // Runnables
    private var mCheckLoadedRunnable: Runnable? = null
    private var mReadyToLoadRunnable: Runnable? = null

    // Fullscreen vars
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * True between onStart and onStop.
     */
    private var mIsActive = false
    /**
     * Set only by webAppLoaded and cleared by every load.
     */
    var isWebAppLoaded = false
        private set

    /**
     * 0 until the first onPause.
     */
    private var mChildWebViewPauseTimestamp: Long = 0

    // region "Overridden Methods"
    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState The last saved instance state of the Fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without an arguments bundle these fields keep their initializers, where a splash
            // colour of 0 is fully transparent.
            mSplashScreenColor = it.getInt(ARG_SPLASH_COLOR, Color.BLACK)
            mIsInSysanorApp = it.getBoolean(ARG_IS_IN_SYSANOR_APP, false)
            // A missing or non-NavPosition value falls back to bottom.
            mNavPosition = NavPosition.getNavPositionOrDefault(it.getSerializable(ARG_NAV_POSITION))
        }

        // Registered on the fragment, which may be added to an activity that has already started.
        // A result that arrives before onCreateView has built the web view is dropped by the
        // initialization check. It is unregistered in onDestroy.
        mUploadActivityResultLauncher = registerForActivityResult(UploadActivityContract()) {
            if (this::mWebView.isInitialized) {
                mWebView.onFileSelected(it!!)
            }
        }
    }

    /**
     * Inflates the layout and sets up the main WebView.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment, e.g. R.layout.main.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.webview_layout, container, false) as ConstraintLayout
        rootView.setBackgroundColor(Color.WHITE)

        mMigrationInstructionsContainer = rootView.findViewById<LinearLayout>(R.id.migration_instructions_container).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val insetsStruct = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
                )
                // This container takes the top and side insets and keeps its own bottom padding.
                // main_content takes the sides and bottom instead. Returning the insets unconsumed
                // lets sibling views receive them too.
                v.setPadding(insetsStruct.left, insetsStruct.top, insetsStruct.right, v.paddingBottom)
                insets
            }
        }

        val mainContent = rootView.findViewById<ConstraintLayout>(R.id.main_content).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val insetsStruct = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
                )
                v.setPadding(insetsStruct.left, v.paddingTop, insetsStruct.right, insetsStruct.bottom)
                insets
            }
        }

        mCustomViewContainer = rootView.findViewById(R.id.fullscreen_custom_content)

        mChildWebViewLayout = rootView.findViewById<ChildWebViewLayout>(R.id.child_web_view_container).apply {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val insetsStruct = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
                )
                // Child web views are padded on all four sides.
                v.setPadding(insetsStruct.left, insetsStruct.top, insetsStruct.right, insetsStruct.bottom)
                insets
            }
        }

        mSplashScreenLayout = rootView.findViewById(R.id.splash_screen)

        mSplashScreenLayout.setBackgroundColor(mSplashScreenColor)
        // The spinner is tinted black or white to contrast with the splash colour.
        val progressColor = SysanorLibUtils.getContrastingBlackOrWhiteFromColour(
            mSplashScreenColor
        )
        mSplashProgress = mSplashScreenLayout.findViewById<ProgressBar>(R.id.loading_progress).apply {
            this.indeterminateDrawable?.setColorFilter(
                progressColor, PorterDuff.Mode.MULTIPLY
            )
            visibility = View.GONE
        }

        // A view recreated from the back stack replaces the previous web view, which is destroyed.
        if (this::mWebView.isInitialized) mWebView.destroy()
        mWebView = SysanorWebView(requireContext()).apply {
            // ConstraintSet connects views by id, so the id must be set before the constraints are
            // built.
            this.id = MAIN_WEBVIEW_ID
            // The four connections applied after the view is added make it fill main_content.
            this.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            )
            this.isFocusable = true
            this.isFocusableInTouchMode = true
        }

        // Delegates
        setupDelegates(requireContext())
        mMobileReviewDelegate?.let {
            mWebView.setMobileReviewDelegate(it)
        }
        mWebView.setAuthenticationHandler(mListener.getSysanorAuthenticationHandler())
        mSensitiveDataDelegate?.let {
            mWebView.setSensitiveDataDelegate(it)
        }
        mWebView.setExternalLinkHandler(
            ExternalLinkHandler(
                requireActivity(),
                mCustomTabActivityHelper
            )
        )
        mWebView.setWebViewActivityHandler(
            WebViewActivityHandler(
                mListener,
                mMultiTenantDelegate,
                mSysanorPushNotificationDelegate,
                this
            )
        )
        mWebView.setRuntimePermissionManager(RuntimePermissionManager.createFor(this))
        mWebView.setSysanorWebChromeClientHandler(
            SysanorWebChromeClientHandler(this)
        )
        mWebView.setMigrationHandler(MigrationHandler(this))
        mWebView.setUploadActivityResultLauncher(mUploadActivityResultLauncher)

        // A restored URL is loaded directly. Otherwise the listener is asked to supply one.
        savedInstanceState?.getString(ARG_PREVIOUS_URL)?.let {
            Log.i(LOG_TAG, String.format("Previous URL: %s", it))
            loadSysanorWithURL(it)
        } ?: run {
            // No saved URL, so let the listener know it can load one
            startReadyToLoadRunnable()
        }

        mainContent.addView(mWebView)
        val mainContentConstraintSet = ConstraintSet()
        mainContentConstraintSet.clone(mainContent)
        mainContentConstraintSet.connect(mWebView.id, ConstraintSet.TOP, mainContent.id, ConstraintSet.TOP)
        mainContentConstraintSet.connect(mWebView.id, ConstraintSet.BOTTOM, mainContent.id, ConstraintSet.BOTTOM)
        mainContentConstraintSet.connect(mWebView.id, ConstraintSet.START, mainContent.id, ConstraintSet.START)
        mainContentConstraintSet.connect(mWebView.id, ConstraintSet.END, mainContent.id, ConstraintSet.END)
        mainContentConstraintSet.applyTo(mainContent)

        return rootView
    }

    /**
     * Called when the Fragment is running.
     */
    override fun onStart() {
        super.onStart()
        mIsActive = true
        activity?.let {
            mCustomTabActivityHelper.bindCustomTabsService(it)
        }
        // Drop child web views that have been paused for too long
        if (System.currentTimeMillis() - mChildWebViewPauseTimestamp > CHILD_WEBVIEW_TIMEOUT_SECONDS * 1000L) {
            mChildWebViewLayout.destroyAllChildWebViews()
        }
    }

    /**
     * Called when the main WebView is rendered on the screen.
     */
    override fun onResume() {
        super.onResume()
        // Only a loaded web app is resumed, matching the condition in onPause.
        if (isWebAppLoaded) {
            mWebView.onResume()
            mWebView.resumeTimers()
            mWebView.wakeApplication()
        }
    }

    /**
     * Called when the main WebView is not rendered on the screen anymore.
     */
    override fun onPause() {
        super.onPause()
        val isFinishing = activity?.isFinishing ?: false
        // While finishing, the web app is not put to sleep. The splash screen and timeout check
        // are cleared instead.
        if (isWebAppLoaded && !isFinishing) {
            mWebView.sleepApplication()
            mWebView.pauseTimers()
            mWebView.onPause()
        }
        if (isFinishing) {
            removeSplashScreen()
            cancelFailDialogTimer()
        }
        // Leaves fullscreen on every pause so the web view is visible again when the fragment
        // returns.
        if (inCustomView()) {
            hideCustomView()
        }

        // Read back in onStart to decide whether child web views have been paused too long.
        mChildWebViewPauseTimestamp = System.currentTimeMillis()
    }

    /**
     * Called when the Fragment stopped running.
     */
    override fun onStop() {
        super.onStop()
        mIsActive = false
        activity?.let {
            mCustomTabActivityHelper.unbindCustomTabsService(it)
        }
    }

    /**
     * Called when the fragment is being removed from the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The queued runnables are cancelled first so neither readyToLoad nor the timeout check
        // runs against the destroyed web view.
        cancelReadyToLoadRunnable()
        cancelFailDialogTimer()
        mWebView.removeAllViews()
        mWebView.destroy()
        mChildWebViewLayout.destroyAllChildWebViews()
        mUploadActivityResultLauncher.unregister()
    }
    // endregion

    // region "Delegate Setup and Initialization"
    /**
     * Sets up this Fragment's delegates to the delegates of the given parent context. Sets up the
     * [mListener] and the [mEnabledFeaturesDelegate].
     *
     * @param context The given parent context.
     */
    @Throws(RuntimeException::class)
    private fun setupDelegates(context: Context) {
        mEnabledFeaturesDelegate = if (context is EnabledFeaturesDelegate) context else null
        mListener = if (context is OnFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException(
                String.format(
                    "%s must implement OnFragmentInteractionListener",
                    context.toString()
                )
            )
        }
        mAuthenticationDelegate =
            if (context is AuthenticationDelegate) context else null
        // The multi-tenant delegate is taken only when the enabled-features delegate reports the
        // feature. Without an EnabledFeaturesDelegate it stays null.
        if (mEnabledFeaturesDelegate?.isMultiTenantEnabled == true) {
            mMultiTenantDelegate =
                if (context is MultiTenantDelegate) context else null
        }
        mSysanorPushNotificationDelegate =
            if (context is SysanorPushNotificationDelegate) context else null
        mOnFullscreenVideoListener =
            if (context is OnFullscreenVideoListener) {
                context
            } else {
                null
            }
        // The mobile review delegate is likewise taken only when that feature is enabled.
        if (mEnabledFeaturesDelegate?.isMobileReviewEnabled == true) {
            mMobileReviewDelegate =
                if (context is MobileReviewDelegate) context else null
        }
        mSensitiveDataDelegate =
            if (context is SensitiveDataDelegate) context else null
    }
    // endregion

    // region "Internal window/view methods"
    /**
     * Hides the splash screen and then shows it again.
     */
    internal fun resetSplashScreen() {
        // While stopped the splash is left as it is, as showSplashScreen would not show it again.
        if (!mIsActive) return
        removeSplashScreen()
        showSplashScreen()
    }

    internal fun inCustomView(): Boolean {
        return mCustomView != null
    }

    /**
     * Show the given view as a "Fullscreen" view. This means that the app will be maximized
     * (covering the whole screen) and the [mWebView] will not be visible.
     *
     * @param view The "Fullscreen" view to be displayed.
     * @param callback Callback function to be called after the custom view has been hidden.
     */
    internal fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only one fullscreen view is shown. A second request is refused by telling its callback
        // that the view is already hidden.
        if (inCustomView()) {
            callback.onCustomViewHidden()
            return
        }
        // The custom view state changes on the main thread, so inCustomView stays false until this
        // runs.
        mMainThreadHandler.post {
            mWebView.visibility = View.GONE
            mChildWebViewLayout.onShowCustomView()
            mCustomViewContainer.addView(view)
            mCustomView = view
            mCustomViewCallback = callback
            view.visibility = View.VISIBLE
            mCustomViewContainer.visibility = View.VISIBLE
            toggleFullscreenVideo(true)
        }
    }

    internal fun hideCustomView() {
        if (mCustomView == null) {
            return
        }
        mMainThreadHandler.post {
            mCustomView?.visibility = View.GONE
            mCustomViewContainer.removeView(mCustomView)
            mCustomViewContainer.visibility = View.GONE
            // The web view is told the view is hidden only after it has been removed from the
            // container, and before the references are cleared.
            mCustomViewCallback?.onCustomViewHidden()
            mWebView.visibility = View.VISIBLE
            mChildWebViewLayout.onHideCustomView()
            mCustomView = null
            mCustomViewCallback = null
            toggleFullscreenVideo(false)
        }
    }

    /**
     * Shows the given child web view.
     *
     * @param childWebView The child web view to be added.
     */
    internal fun addChildWebView(childWebView: ChildWebViewContainer) {
        mMainThreadHandler.post {
            mChildWebViewLayout.addChildWebView(childWebView)
        }
    }

    /**
     * Hides the given child web view.
     *
     * @param childWebView The child web view to be removed.
     */
    internal fun removeChildWebView(childWebView: ChildWebViewContainer) {
        mMainThreadHandler.post {
            mChildWebViewLayout.removeChildWebView(childWebView)
        }
    }

    private fun toggleFullscreenVideo(show: Boolean) {
        mOnFullscreenVideoListener?.toggleFullscreenVideo(show)
    }
    // endregion

    // region "Public Load Methods."
    /**
     * Completely resets the state of the Fragment. Shows the splash screen and reloads the web
     * view, based on the URL given.
     *
     * @param uri The URL to the Sysanor WebView.
     */
    internal fun loadSysanorWithURL(uri: Uri) {
        val url = uri.toString()
        // Authentication is requested from the web view only when the host does not handle it
        // through an AuthenticationDelegate.
        val requiresAuthentication = mAuthenticationDelegate == null
        // pauseTimers acts on every WebView in the process, so timers left paused by onPause are
        // resumed before the new load or it could stall.
        if (isWebAppLoaded) {
            mWebView.onResume()
            mWebView.resumeTimers()
        }

        // Cleared so that onResume and onPause skip the web view until webAppLoaded reports the
        // new page.
        isWebAppLoaded = false
        resetSplashScreen()
        startFailDialogTimer()
        // Posted so the load runs after the current work. From onCreateView that is after the web
        // view has been added to its parent.
        mMainThreadHandler.post {
            mWebView.loadWebview(
                url,
                requiresAuthentication,
                mIsInSysanorApp,
                mNavPosition
            )
        }
    }

    /**
     * Completely resets the state of the Fragment. Shows the splash screen and reloads the web
     * view with the given URL.
     *
     * @param url The URL to the Sysanor WebView.
     */
    fun loadSysanorWithURL(url: String) {
        val uri = Uri.parse(url)
        loadSysanorWithURL(uri)
    }

    /**
     * Completely resets the state of the Fragment. Shows the splash screen and reloads the web
     * view with the given tenantId.
     *
     * @param tenantId The tenantId of your Sysanor environment.
     */
    fun loadSysanorWithTenantId(tenantId: String) {
        loadSysanorWithURL(SysanorLibUtils.getLaunchURLFromTenantId(tenantId))
    }

    /**
     * Completely resets the state of the Fragment. Shows the splash screen and reloads the web
     * view with the given auth token, authenticated user id and tenantId.
     *
     * @param authToken The authentication token.
     * @param employeeId The authenticated user id.
     * @param tenantId The tenantId of your Sysanor environment.
     */
    fun loadSysanorWithAuthToken(authToken: String, employeeId: String, tenantId: String) {
        // The timestamp defaults to now, in milliseconds since the epoch.
        loadSysanorWithAuthToken(authToken, employeeId, System.currentTimeMillis(), tenantId)
    }

    @Deprecated(
        "This method has been renamed to match iOS and will be removed in a future version.",
        ReplaceWith("loadSysanorWithAuthToken(secret, employeeId, tenantId)"),
        DeprecationLevel.WARNING
    )
    fun loadSysanorWithSecret(secret: String, employeeId: String, tenantId: String) {
        loadSysanorWithAuthToken(secret, employeeId, tenantId)
    }

    @Deprecated(
        "This method has been renamed to match iOS and will be removed in a future version.",
        ReplaceWith("loadSysanorWithAuthToken(secret, employeeId, timeStamp, tenantId)"),
        DeprecationLevel.WARNING
    )
    fun loadSysanorWithSecret(secret: String, employeeId: String, timeStamp: Long, tenantId: String) {
        loadSysanorWithAuthToken(secret, employeeId, timeStamp, tenantId)
    }

    /**
     * Completely resets the state of the Fragment. Shows the splash screen and reloads the web
     * view with the given auth token, authenticated user id, timestamp and tenantId.
     *
     * @param authToken The authentication token.
     * @param employeeId The authenticated user id.
     * @param timeStamp The timestamp of the authentication.
     * @param tenantId The tenantId of your Sysanor environment.
     */
    fun loadSysanorWithAuthToken(authToken: String, employeeId: String, timeStamp: Long, tenantId: String) {
        // Uri.Builder encodes each value. Parameters follow in the order timestamp, employeeid,
        // authtoken.
        val authenticatedUri = Uri.parse(SysanorLibUtils.getLaunchURLFromTenantId(tenantId))
            .buildUpon()
            .appendQueryParameter("timestamp", timeStamp.toString())
            .appendQueryParameter("employeeid", employeeId)
            .appendQueryParameter("authtoken", authToken)
            .build()
        loadSysanorWithURL(authenticatedUri)
    }
    // endregion

    // region "Splash Screen and Runnable methods"
    /**
     * Shows the splash screen layout.
     */
    internal fun showSplashScreen() {
        // Skipped while stopped; resetSplashScreen then leaves the splash as it is.
        if (!mIsActive) {
            return
        }
        mMainThreadHandler.post {
            mSplashScreenLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Removes the splash screen layout.
     */
    internal fun removeSplashScreen() {
        mMainThreadHandler.post {
            mSplashScreenLayout.visibility = View.GONE
        }
    }

    internal fun updateSplashScreenProgress(newProgress: Int) {
        Log.i(LOG_TAG, String.format("updateSplashScreenProgress, newProgress = %d", newProgress))
        // The start call does nothing while a check is pending, so the cancel must come first.
        // Each progress report restarts the full 25 seconds, so the timeout counts from the last
        // progress, not from the start of the load.
        cancelFailDialogTimer()
        startFailDialogTimer()
    }

    private fun checkIfApplicationLoaded() {
        if (isWebAppLoaded) {
            return
        }
        mWebView.stopLoading()
        Log.e(LOG_TAG, "Application failed to load, sending SysanorError.TIMEOUT")
        mListener.sysanorError(SysanorError(SysanorError.TIMEOUT))
    }

    internal fun startFailDialogTimer() {
        // At most one timeout check is pending, and a second start does not extend it.
        if (mCheckLoadedRunnable != null) {
            return
        }
        mCheckLoadedRunnable = Runnable {
            // Cleared before the check so a later startFailDialogTimer can schedule again.
            mCheckLoadedRunnable = null
            checkIfApplicationLoaded()
        }
        mMainThreadHandler.postDelayed(
            mCheckLoadedRunnable!!,
            SPLASH_SCREEN_TIMEOUT_SECONDS * 1000L
        )
    }

    internal fun cancelFailDialogTimer() {
        if (mCheckLoadedRunnable != null) {
            mMainThreadHandler.removeCallbacks(mCheckLoadedRunnable!!)
            mCheckLoadedRunnable = null
        }
    }

    private fun startReadyToLoadRunnable() {
        // At most one readyToLoad notification is queued at a time.
        if (mReadyToLoadRunnable != null) {
            return
        }
        mReadyToLoadRunnable = Runnable {
            mReadyToLoadRunnable = null
            mListener.readyToLoad()
        }
        // Posted rather than called, so the listener hears readyToLoad only after the current
        // work, such as onCreateView, has finished.
        mMainThreadHandler.post(mReadyToLoadRunnable!!)
    }

    private fun cancelReadyToLoadRunnable() {
        if (mReadyToLoadRunnable != null) {
            mMainThreadHandler.removeCallbacks(mReadyToLoadRunnable!!)
            mReadyToLoadRunnable = null
        }
    }
    // endregion

    // region "Authentication & Authorization methods"
    internal fun webAppLoaded() {
        // Repeated load notifications are ignored, so the splash screen and timer are cleared
        // once.
        if (isWebAppLoaded) {
            return
        }
        isWebAppLoaded = true
        removeSplashScreen()
        cancelFailDialogTimer()
    }

    /**
     * Sends the authentication tokens from Open Authorization to the web.
     * The access token and the provider name are required; the id token is optional.
     *
     * @param accessToken The access token to be sent to the web.
     * @param idToken The id token returned from the authorization response.
     * @param providerName The name of the authentication provider.
     */
    fun sendAuthTokens(accessToken: String?, idToken: String?, providerName: String?) {
        try {
            val result = JSONObject()
            // The access token is checked first, so when both values are missing the web receives
            // no_access_token_found. On success the payload looks like
            // {"accessToken":"a","providerName":"p"}. idToken is added only when non-empty.
            if (accessToken.isNullOrEmpty()) {
                errorRetrievingAuthTokens("no_access_token_found")
                return
            }
            result.put("accessToken", accessToken)
            if (providerName.isNullOrEmpty()) {
                errorRetrievingAuthTokens("no_provider_name_found")
                return
            }
            result.put("providerName", providerName)
            if (!idToken.isNullOrEmpty()) {
                result.put("idToken", idToken)
            }

            mWebView.sendOAuthAuthState(result.toString())
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Failed to send the auth tokens response to the web.", e)
        }
    }

    /**
     * Sends a success response back to the web.
     */
    fun sendAuthProviderSuccess() {
        try {
            mWebView.sendOAuthAuthState("{'status':'success'}")
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Failed to send the OpenId success message to the web.", e)
        }
    }

    /**
     * Sends an error message back to the web in case of a failure.
     *
     * @param exceptionMessage The message to be sent.
     */
    fun errorRetrievingAuthTokens(exceptionMessage: String) {
        try {
            val map = JSONObject()
            map.put("exception", exceptionMessage)
            mWebView.sendOAuthAuthState(map.toString())
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Failed to send auth token error to the web.", e)
        }
    }

    /**
     * Saves the URL into outState bundle.
     *
     * @param outState Bundle in which to place your saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            val url = mWebView.url
            var redirectURL = SysanorLibUtils.getRedirectFromURL(url)
            // Save the redirect URL if there is one, otherwise the current URL, without the supportedFeatures parameter
            redirectURL = if (redirectURL != null) {
                SysanorLibUtils.removeQueryParameterFromURL(
                    redirectURL,
                    SysanorLibUtils.SUPPORTED_FEATURES_QUERY_PARAM
                )
            } else {
                SysanorLibUtils.removeQueryParameterFromURL(
                    url,
                    SysanorLibUtils.SUPPORTED_FEATURES_QUERY_PARAM
                )
            }
            outState.putString(ARG_PREVIOUS_URL, redirectURL)
        } catch (e: UnsupportedEncodingException) {
            // Nothing is saved in this case, so recreation falls back to asking the listener to
            // load.
            Log.e(LOG_TAG, "Failed to save existing URL in saved instance state", e)
        }
        super.onSaveInstanceState(outState)
    }

    // endregion

    fun handleBackPress(): Boolean {
        // Until the app has loaded, false lets the host handle back itself. After that the order
        // is fullscreen view, then child web views, then the main web view.
        if (!isWebAppLoaded) {
            return false
        }
        if (inCustomView()) {
            hideCustomView()
            return true
        }
        if (mChildWebViewLayout.handleBackPress()) {
            return true
        }
        return mWebView.handleBackPress()
    }


    fun reload() {
        mWebView.reload()
    }

    fun canGoBack(): Boolean {
        return mWebView.canGoBack()
    }

    fun goBack() {
        mWebView.goBack()
    }

    internal fun authenticationRequired(error: SysanorError?) {
        resetSplashScreen()
        mAuthenticationDelegate?.authenticationRequired(error)
    }

    fun setMigrationInstructionsProvider(migrationInstructionsProvider: MigrationInstructionsProvider) {
        mMigrationInstructionsProvider = migrationInstructionsProvider
    }

    internal fun showMigrationInstructions() {
        // With no provider or no instructions, any shown instructions are removed.
        val migrationInstructionsProvider =
            mMigrationInstructionsProvider ?: run {
                hideMigrationInstructions()
                return
            }
        val migrationInstructions: String =
            migrationInstructionsProvider.getMigrationInstructions() ?: run {
                hideMigrationInstructions()
                return
            }
        showMigrationInstructions(migrationInstructions)
    }

    internal fun onSuccessfulLogin() {
        // The provider is notified before the view is removed.
        mMigrationInstructionsProvider?.onSuccessfulLogin()
        hideMigrationInstructions()
    }

    internal fun resetMigrationInstructions() {
        mMigrationInstructionsProvider?.resetMigrationInstructions()
    }

    internal fun showMigrationInstructions(migrationInstructions: String) {
        // Removing first keeps at most one instructions view in the container.
        hideMigrationInstructions()
        val migrationInstructionsView =
            MigrationInstructionsView(requireContext(), migrationInstructions)
        mMigrationInstructionsContainer.addView(migrationInstructionsView)
    }

    internal fun hideMigrationInstructions() {
        mMigrationInstructionsContainer.removeAllViews()
    }

    /**
     * Clears the web view cache, local authentication credentials and authorization state.
     *
     * @param reset True to reset the multi-tenant selection and ask the listener to load again.
     */
    fun clearAppData(reset: Boolean) {
        UserCredentialHelper(requireContext()).removeCredentials()
        mWebView.clearCache(true)
        mListener.getSysanorAuthenticationHandler()?.clearAuthState()
        // The tenant reset happens only when multi-tenant support was enabled at setup.
        // readyToLoad is then queued so the listener can load again.
        if (reset) {
            mMultiTenantDelegate?.resetApp()
            startReadyToLoadRunnable()
        }
    }

    enum class NavPosition {
        bottom,
        top,
        hamburger,
        none;
        companion object {
            internal val DEFAULT_POSITION = bottom
            @JvmStatic
            fun getNavPositionOrDefault(value: Serializable?): NavPosition {
                // A null value, or one that is not a NavPosition, gives the default.
                return value as? NavPosition ?: DEFAULT_POSITION
            }
        }
    }
}
