package com.sysanor.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.sysanor.sysanor.R
import com.sysanor.axonifylib.SysanorError
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.axonifylib.SysanorWebViewFragment
import com.sysanor.axonifylib.SysanorWebViewFragment.SysanorPushNotificationDelegate
import com.sysanor.axonifylib.SysanorWebViewFragment.MigrationInstructionsProvider
import com.sysanor.axonifylib.SysanorWebViewFragment.MultiTenantDelegate
import com.sysanor.axonifylib.SysanorWebViewFragment.OnFragmentInteractionListener
import com.sysanor.axonifylib.SysanorWebViewFragment.OnFullscreenVideoListener
import com.sysanor.axonifylib.EnabledFeaturesDelegate
import com.sysanor.axonifylib.MobileReviewDelegate
import com.sysanor.axonifylib.SensitiveDataDelegate
import com.sysanor.axonifylib.auth.SysanorAuthenticationHandler
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.UnsupportedEncodingException
import java.util.concurrent.atomic.AtomicBoolean

class SysanorActivity : FragmentActivity(), OnFragmentInteractionListener,
    MultiTenantDelegate, OnFullscreenVideoListener, SysanorPushNotificationDelegate,
    MobileReviewDelegate, EnabledFeaturesDelegate, MigrationInstructionsProvider,
    SensitiveDataDelegate {

    // Set to true when the activity is running.
    private var mIsActive = false

    private lateinit var sysanorWebViewFragment: SysanorWebViewFragment

    /**
     * Handles authentication related logic and actions.
     */
    private lateinit var mAuthenticationHandler: AuthenticationHandler
    private var mLoadFailDialog: Dialog? = null
    private var receivedErrorDialog: Dialog? = null

    /**
     * RESULT_OK retries the whole activation sequence. Any other result, including backing out,
     * finishes the activity.
     */
    private val activationLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            attemptActivation()
        } else {
            finish()
        }
    }

    /**
     * Same contract as activationLauncher: RESULT_OK retries activation, anything else finishes.
     */
    private val privacyPolicyLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            attemptActivation()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setupWebView()

        if (hasNotificationInstructions(intent)) {
            handleNotificationInstructions(intent)
        }

    }

    private fun setupWebView() {
        if (isDebug) WebView.setWebContentsDebuggingEnabled(true)

        // After recreation the fragment manager restores the fragment under this tag. Reusing it
        // avoids stacking a second fragment on android.R.id.content.
        sysanorWebViewFragment = supportFragmentManager
            .findFragmentByTag(TAG_SYSANOR_FRAGMENT) as SysanorWebViewFragment? ?: run {
            val args = Bundle()
            args.putInt(
                SysanorWebViewFragment.ARG_SPLASH_COLOR,
                ContextCompat.getColor(this, R.color.activationBackground)
            )
            args.putInt(
                SysanorWebViewFragment.ARG_FILE_SELECTED_REQUEST_CODE,
                AXONIFYLIB_FILE_SELECTED_REQUEST_CODE
            )
            args.putBoolean(ARG_IS_IN_SYSANOR_APP, true)

            SysanorWebViewFragment.newInstance(args).also { fragment ->
                supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment, TAG_SYSANOR_FRAGMENT)
                    .commit()
            }
        }

        // Must run in onCreate: onStart and onNewIntent read this lateinit field through
        // handleAuthorizationResponse and would throw if it weren't set.
        mAuthenticationHandler = AuthenticationHandler(this, sysanorWebViewFragment)
        sysanorWebViewFragment.setMigrationInstructionsProvider(this)
    }

    private val isDebug: Boolean
        get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun loadWebview(url: String) {
        clearDialogs()

        Log.i(LOG_TAG, "Loading in SysanorWebViewFragment: $url")
        sysanorWebViewFragment.loadSysanorWithURL(url)
    }

    private fun handleLink(appLinkIntent: Intent) {
        val appLink = getAppLink(appLinkIntent) ?: return

        // Update the intent so this link is not handled again
        appLinkIntent.putExtra(USED_INTENT, true)

        var linkUri = appLink

        // Check if there are migration instructions included in the link.
        val migrationInstructionsQueryParam = "nudge_migration_instructions"
        // A missing parameter is treated the same as no instructions.
        val migrationInstructions = linkUri.getQueryParameter(migrationInstructionsQueryParam) ?: ""
        val hasMigrationInstructions = migrationInstructions.isNotEmpty()
        var currentTenant = TenantManager.getCurrentTenant(this)

        // If the link is for a tenant, and we don't currently have a tenant set (new app install, for example)
        // we set the tenant instructions and accept the link if the user has not already logged in for the first time.
        // Otherwise, we leave the link URL alone and the migration instructions will be used if the user lands
        // on the login screen.
        if (hasMigrationInstructions
            && (currentTenant == null || isLinkForTenant(linkUri, currentTenant))
            && DataStore.getFirstTimeLogin(this)
        ) {
            // The parameter is stripped so it doesn't reach the web view. If stripping fails, the
            // link is used as is, but the instructions are still saved.
            try {
                linkUri = Uri.parse(
                    SysanorLibUtils.removeQueryParameterFromURL(
                        linkUri.toString(),
                        migrationInstructionsQueryParam
                    )
                )
            } catch (e: UnsupportedEncodingException) {
                Log.e(LOG_TAG, "Error removing query parameter from URL", e)
            }

            DataStore.setMigrationInstructions(this, migrationInstructions)
        } else {
            // Any link that doesn't qualify drops instructions saved by an earlier link.
            DataStore.clearMigrationInstructions(this)
        }


        // If there's no current tenant, set it from the link.
        if (currentTenant == null) {
            // If the host doesn't yield a tenant, currentTenant stays null, isLinkForTenant
            // returns false and the link goes to the browser.
            saveTenantId(linkUri)
            currentTenant = TenantManager.getCurrentTenant(this)
        }

        if (isLinkForTenant(linkUri, currentTenant)) {
            // If the link is for the current tenant, load the URL.
            if (linkUri.normalizeScheme().scheme == "http") {
                linkUri = linkUri.buildUpon().scheme("https").build()
            }
            loadWebview(linkUri.toString())
        } else {
            // If the link is for a different tenant, try to open it in a different app or browser.
            // First, remove the migration instructions parameter from the link.
            try {
                linkUri = Uri.parse(
                    SysanorLibUtils.removeQueryParameterFromURL(
                        linkUri.toString(),
                        migrationInstructionsQueryParam
                    )
                )
            } catch (e: UnsupportedEncodingException) {
                Log.e(LOG_TAG, "Error removing query parameter from URL", e)
            }
            // Loads the current tenant's app first so this activity isn't left blank, then hands
            // the foreign link to a browser. The link is already marked used, so attemptActivation
            // won't route back here.
            attemptActivation()
            bailFromLink(linkUri)
        }
    }

    /**
     * Saves the tenant ID from the link URI if no tenant is currently set.
     *
     * @param linkUri The URI to extract the tenant ID from.
     */
    private fun saveTenantId(linkUri: Uri) {
        if (TenantManager.getCurrentTenant(this) == null) {
            val host = linkUri.host

            if (host != null) {
                // The tenant is the part of the host before the last occurrence of the domain
                // string. If the domain string is D and the host is "acme" followed by D, index is
                // 4 and the tenant is "acme". index >= 1 rejects hosts without D (-1) and hosts
                // that start with D (empty tenant).
                val index = host.lastIndexOf(getString(R.string.sysanor_domain))

                if (index >= 1) {
                    val tenant = host.substring(0, index)
                    TenantManager.saveTenant(this, tenant)
                }
            }
        }
    }

    /**
     * Checks if the given link URI is intended for the specified tenant.
     *
     * @param linkUri    The URI to check.
     * @param tenantName The name of the tenant to verify against.
     * @return `True` if the link is for the specified tenant, `False` otherwise.
     */
    private fun isLinkForTenant(linkUri: Uri, tenantName: String?): Boolean {
        if (tenantName == null) {
            return false
        }

        val applicationUrl = ApplicationUtils.getApplicationUrl(tenantName, this)
        val tenantHost = Uri.parse(applicationUrl).host
        val linkHost = linkUri.host

        return tenantHost == linkHost
    }

    private fun bailFromLink(link: Uri) {
        // The browser selector makes the system pick a browser app to view the link rather than
        // any app that claims its host, which could be this one.
        val browser = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        val intent = Intent(Intent.ACTION_VIEW, link)
        intent.selector = browser

        // With no browser installed, a toast is shown instead of letting startActivity throw.
        if (packageManager.resolveActivity(browser, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent)
        } else {
            val text = getString(R.string.open_link_error_message)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun hasAppLink(intent: Intent): Boolean {
        return getAppLink(intent) != null
    }

    private fun getAppLink(appLinkIntent: Intent?): Uri? {
        return appLinkIntent?.let {
            // Only the presence of the USED_INTENT extra is checked, not its value.
            if (Intent.ACTION_VIEW == it.action && !it.hasExtra(USED_INTENT)) {
                it.data
            } else null
        }
    }

    override fun getGCMRegistrationId(): String? {
        return DataStore.getFcmRegistrationId(this)
    }

    override fun getPushNotificationPayload(): String? {
        return DataStore.getPushNotificationPayload(this)
    }

    override fun clearPushNotificationPayload() {
        DataStore.clearPushNotificationPayload(this)
    }

    /**
     * Sets whether the push notification data can be cleared.
     *
     * @param canClear True if the data can be cleared, false otherwise.
     */
    fun setCanClearPushNotificationData(canClear: Boolean) {
        canClearPushNotificationData.set(canClear)
    }

    /**
     * Order matters: network, privacy policy, pending link, tenant, then URL. Each failing step
     * shows a dialog or launches another screen and stops.
     */
    private fun attemptActivation() {
        // Don't do anything if we're finishing.
        if (isFinishing) return

        // We need the network for activation.
        if (!ApplicationUtils.isNetworkAvailable(this)) {
            val errorMessage = getString(R.string.error_network_required)
            showLoadFailDialog(errorMessage)
            return
        }

        // Check if Privacy Policy acceptance is required
        @Suppress("KotlinConstantConditions") val privacyPolicyRequired = isPrivacyPolicyAcceptanceRequired()
        val privacyPolicyAccepted = DataStore.getRequiredPrivacyPolicyAccepted(this)


        if (privacyPolicyRequired && !privacyPolicyAccepted) {
            val intent = PrivacyPolicyActivity.getIntent(this)
            privacyPolicyLauncher.launch(intent)
            return
        }

        // If we have a link to handle, use it instead.
        if (hasAppLink(intent)) {
            handleLink(intent)
            return
        }

        // Check if we have an activated the tenant.
        val tenant = TenantManager.getCurrentTenant(this)

        // A null or an empty tenant both mean the app isn't activated.
        if (tenant.isNullOrEmpty()) {
            // If not, request activation.
            val activationIntent = Intent(this, ActivationActivity::class.java)
            activationLauncher.launch(activationIntent)

            return
        }

        // We're activated. Get the correct url and go to it.
        val url = ApplicationUtils.getApplicationUrl(tenant, this)


        if (url.isNullOrEmpty()) {
            Log.e(LOG_TAG, "No URL found for tenant: $tenant")

            val errorMessage = getString(R.string.error_fail_launch)
            showLoadFailDialog(errorMessage)
            return
        }

        // We have a valid url to go to. Load the webview!
        loadWebview(url)
    }

    /**
     * Clears the saved tenant, migration instructions and push payload, then attempts activation again.
     */
    override fun resetApp() {
        // State is cleared before attemptActivation, so it falls through to the activation screen.
        DataStore.clearMigrationInstructions(this)
        DataStore.clearPushNotificationPayload(this)
        TenantManager.clearSavedTenant(this)

        attemptActivation()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later attemptActivation and onStart calls check the
        // new one.
        setIntent(intent)

        // Check if it's an authorization response sent from the browser back to the app.
        if (hasAuthorizationResponse(intent)) {
            handleAuthorizationResponse(intent)
        }

        if (hasAppLink(intent)) {
            handleLink(intent)
        }

        if (hasNotificationInstructions(intent)) {
            handleNotificationInstructions(intent)
        }
    }

    private fun hasNotificationInstructions(intent: Intent?): Boolean {
        return intent != null && FCMReceiver.NOTIFICATION_ACTION == intent.action && !intent.hasExtra(USED_INTENT)
    }

    private fun handleNotificationInstructions(intent: Intent) {
        // The intent is marked used before the tenant check, so a payload ignored for lack of a
        // tenant is never retried.
        intent.putExtra(USED_INTENT, true)

        val payload = intent.getStringExtra(FCMReceiver.SYSANOR_CUSTOM_KEY)
        val tenant = TenantManager.getCurrentTenant(this)

        if (tenant == null) {
            Log.e(LOG_TAG, "No tenant currently set. Ignoring push notification payload.")

            return
        }

        // The payload may be null when the extra is absent.
        DataStore.setPushNotificationPayload(this, payload)
    }

    override fun onStart() {
        super.onStart()
        mIsActive = true
        // Uses white when the fragment has no view yet or its background isn't a plain color.
        val initialBGColor =
            (sysanorWebViewFragment.view?.background as? ColorDrawable)?.color ?: Color.WHITE
        styleStatusBar(initialBGColor)

        // Reset the push notification data clearing flag.
        setCanClearPushNotificationData(true)

        // Check if it's an authorization response sent from the browser back to the app.
        if (hasAuthorizationResponse(intent)) {
            handleAuthorizationResponse(intent)
        }
    }

    override fun onStop() {
        mIsActive = false
        // Clears the payload before super.onStop.
        if (canClearPushNotificationData.get()) clearPushNotificationPayload()
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches the fragment's views from the content root before the activity is destroyed.
        val root = findViewById<ViewGroup>(android.R.id.content)
        root.removeAllViews()
        clearDialogs()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to consume back, for example by navigating web
        // history.
        val backPressedWasHandled = sysanorWebViewFragment.handleBackPress()
        if (!backPressedWasHandled) super.onBackPressed()
    }

    /**
     * The fragment reports its back handling here; if it didn't consume the press, the default
     * back behaviour runs.
     */
    override fun backPressHandled(backPressWasHandled: Boolean) {
        if (!backPressWasHandled) super.onBackPressed()
    }

    override fun sysanorError(sysanorError: SysanorError) {
        // Codes not listed here produce no dialog.
        when (sysanorError.errorCode) {
            SysanorError.ERROR_SSL,
            SysanorError.ERROR_URL -> {
                val errorMessage = getString(R.string.webview_error)
                showReceivedErrorDialog(errorMessage)
            }

            SysanorError.TIMEOUT,
            SysanorError.ERROR_CONNECTION -> {
                val errorMessage = getString(R.string.error_fail_launch)
                showLoadFailDialog(errorMessage)
            }
        }
    }

    override fun toggleFullscreenVideo(showFullscreen: Boolean) {
        if (showFullscreen) {
            hideSystemUI()
        } else {
            showSystemUI()
        }
    }

    /**
     * Hides the system UI for a full-screen experience.
     */
    private fun hideSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Shows the system UI, exiting the full-screen mode.
     */
    private fun showSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun showLoadFailDialog(errorMessage: String) {
        // While the activity isn't started, the message is dropped rather than queued.
        if (mIsActive) {
            // A new dialog each time: it shows this message, and a Try again that fails again is
            // not dismissed with the dialog whose button was pressed.
            mLoadFailDialog?.dismiss()
            val builder = AlertDialog.Builder(this)
            mLoadFailDialog = builder.setMessage(errorMessage).
            setCancelable(false).
            setPositiveButton(R.string.launch_try_again) { _, _ ->
                attemptActivation()
            }.
            setNeutralButton(R.string.launch_reset) { _, _ ->
                resetApp()
            }.
            create()

            mLoadFailDialog?.show()
        }
    }

    private fun showReceivedErrorDialog(localizedErrorMessage: String) {
        // Whether the Go back button exists is decided once, when the dialog is first built.
        if (receivedErrorDialog == null) {
            val builder = AlertDialog.Builder(this)
                .setMessage(localizedErrorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.launch_try_again) { _, _ ->
                    sysanorWebViewFragment.reload()
                }

            if (sysanorWebViewFragment.canGoBack()) {
                builder.setNeutralButton(R.string.go_back) { _, _ ->
                    sysanorWebViewFragment.goBack()
                }
            }

            receivedErrorDialog = builder.create()
        }

        receivedErrorDialog?.show()
    }

    /**
     * Dialogs are only dismissed. The received-error instance is kept and shown again by its show
     * method; the load-fail dialog is built anew each time.
     */
    private fun clearDialogs() {
        val dialogs = listOf(mLoadFailDialog, receivedErrorDialog)
        dialogs.forEach { dialog ->
            dialog?.let {
                if (it.isShowing) it.dismiss()
            }
        }
    }

    private fun hasAuthorizationResponse(intent: Intent?): Boolean {
        return intent != null && AuthenticationHandler.AUTH_RESPONSE_INTENT_ACTION == intent.action && !intent.hasExtra(USED_INTENT)
    }

    private fun handleAuthorizationResponse(intent: Intent) {
        intent.putExtra(USED_INTENT, true)
        mAuthenticationHandler.handleAuthorizationResponse(intent)
    }

    override fun readyToLoad() {
        attemptActivation()
    }

    /**
     * Provides an instance of an Sysanor Authentication Handler
     *
     * @return the SysanorAuthenticationHandler
     */
    override fun getSysanorAuthenticationHandler(): SysanorAuthenticationHandler {
        return mAuthenticationHandler
    }

    override val isMobileReviewEnabled: Boolean
        get() = false

    override fun showReviewMobileApp() {
        val reviewManager = ReviewManagerFactory.create(this)

        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result ?: return@addOnCompleteListener
                reviewManager.launchReviewFlow(this, reviewInfo)
            } else {
                val exception = task.exception as ReviewException?
                val errorCode = exception?.errorCode ?: 0
                Log.e(LOG_TAG, "Review request failed with error code: $errorCode")
            }
        }
    }

    // Multi-tenant support is disabled; the tenant checks still run but the result is always false.
    override val isMultiTenantEnabled: Boolean
        get() {
            if (!TenantManager.hasStaticTenant(this)) {
                TenantManager.hasManagedTenant(this)
            }
            return false
        }

    override fun getMigrationInstructions(): String? {
        // Once a first login has happened, saved instructions are never handed to the web view.
        if (!DataStore.getFirstTimeLogin(this)) {
            // The webview is loading after the user has already logged in for the first time.
            // Return null here so the webview doesn't show any migration instructions.
            return null
        }

        return DataStore.getMigrationInstructions(this)
    }

    /**
     * Clearing the instructions here keeps getMigrationInstructions from returning stale data if
     * first-time login is turned back on later.
     */
    override fun onSuccessfulLogin() {
        // A user has now logged in to this device. It is no longer the first time.
        DataStore.setFirstTimeLogin(this, false)
        // Make sure the migration instructions have been removed.
        DataStore.clearMigrationInstructions(this)
    }

    override fun resetMigrationInstructions() {
        // A user has reset the app instructions. It is now considered the first time logging in.
        DataStore.setFirstTimeLogin(this, true)
        // Make sure any existing migration instructions have been removed.
        DataStore.clearMigrationInstructions(this)
    }

    /**
     * Hides or shows sensitive content by toggling the secure window flag and, on Android 13+,
     * the screenshot shown in the recents screen.
     *
     * @param shouldHideSensitiveContent True to hide sensitive content, false to allow it again.
     */
    @SuppressLint("InlinedApi")
    override fun toggleSensitiveContent(shouldHideSensitiveContent: Boolean) {
        // The callback may arrive off the main thread, and window flags must be changed on the UI
        // thread.
        runOnUiThread {
            if (shouldHideSensitiveContent) {
                // Set secure flag to hide sensitive content during transitions
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )

                // setRecentsScreenshotEnabled exists only from API 33, so older versions rely on
                // FLAG_SECURE alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setRecentsScreenshotEnabled(false)
                }
            } else {
                // Clear secure flag to allow screen recording (if set)
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setRecentsScreenshotEnabled(true)
                }
            }
        }
    }


    /**
     * Always false, so the privacy policy branch in attemptActivation never runs. The suppression
     * there silences the constant-condition warning.
     */
    private fun isPrivacyPolicyAcceptanceRequired() = false


    companion object {
        private const val LOG_TAG = "SysanorActivity"

        private const val TAG_SYSANOR_FRAGMENT = "sysanor_fragment"
        private const val ARG_IS_IN_SYSANOR_APP = "isInSysanorApp"

        private const val ACTIVATION_REQUEST_CODE = 99
        private const val AXONIFYLIB_FILE_SELECTED_REQUEST_CODE = 101
        private const val PRIVACY_POLICY_REQUEST_CODE = 343

        private const val USED_INTENT = "USED_INTENT"

        /**
         * AtomicBoolean used to determine when push notification payload intent can be cleared.
         */
        private val canClearPushNotificationData = AtomicBoolean(true)
    }
}
