/*
 * Shows the terms page in a WebView and stores the user's acceptance of it, then returns RESULT_OK
 * to the caller. If acceptance is already stored, onCreate finishes at once; otherwise it wires
 * the views, and onStart either loads the page or shows a retry dialog when offline. Page-load
 * progress gates the checkbox and accept button, so acceptance is only possible once loading
 * reaches 100. A load error hides the spinner and shows the same dialog, whose button reloads the
 * page. Submitting saves acceptance only if the box is checked and then finishes.
 */
package com.sysanor.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.sysanor.sysanor.R
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.view.SysanorButton

/**
 * The lateinit fields are assigned in onCreate only after the already-accepted check, so they stay
 * unset when that early finish happens.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var networkConnectionAlert: AlertDialog
    private lateinit var checkBox: CheckBox
    private lateinit var acceptButton: SysanorButton

    companion object {
        @JvmStatic
        fun getIntent(context: Context): Intent =
            Intent(context, PrivacyPolicyActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Enable edge-to-edge mode before we call super and setContentView.
        // WindowInsets are then handled manually to keep the UI from being placed
        // behind transparent system bars.
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_policy_layout)
        // Pads the root by system bars, cutout and keyboard so content stays clear of them;
        // returning CONSUMED keeps child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<ConstraintLayout>(R.id.privacy_policy_layout)) { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )

            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // Leaves before any view wiring; because onStart is then skipped, the unset fields are not
        // touched there.
        if (DataStore.getRequiredPrivacyPolicyAccepted(this)) {
            finish()
            return
        }

        webView =
            findViewById<WebView>(R.id.privacy_policy_webview).apply {
                settings.javaScriptEnabled = true
            }
        // Both overloads do the same work: the older one is called on earlier platforms and the
        // request-based one on API 23+. They refer to progressBar, which is assigned further down,
        // but callbacks only run once loading starts in onStart.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String, failingUrl: String
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                progressBar.visibility = View.GONE
                showNetworkConnectionAlert()
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                progressBar.visibility = View.GONE
                showNetworkConnectionAlert()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // For example, at 40 both controls are disabled and the spinner shows; at 100 the
                // checkbox is re-enabled and the button follows its state, so a box checked before
                // a reload keeps the button enabled afterwards.
                if (newProgress < 100) {
                    checkBox.isEnabled = false
                    acceptButton.isEnabled = false
                    progressBar.visibility = View.VISIBLE
                } else {
                    checkBox.isEnabled = true
                    acceptButton.isEnabled = checkBox.isChecked
                    progressBar.visibility = View.GONE
                }
            }
        }

        val contrastColor = SysanorLibUtils.getContrastingBlackOrWhiteFromColour(
            ContextCompat.getColor(this, R.color.activationBackground)
        )
        findViewById<View>(R.id.privacy_policy_divider).apply { setBackgroundColor(contrastColor) }
        findViewById<TextView>(R.id.privacy_policy_textview).apply { setTextColor(contrastColor) }
        // Starts unchecked and disabled; the progress callback enables it once the page fully
        // loads.
        checkBox = findViewById<CheckBox>(R.id.privacy_policy_checkbox).apply {
            setOnCheckedChangeListener { _, isChecked -> onCheckBoxChecked(isChecked) }
            isChecked = false
            isEnabled = false
        }
        acceptButton = findViewById<SysanorButton>(R.id.privacy_policy_submit_button).apply {
            setOnClickListener { onClickSubmitButton() }
            isEnabled = false
        }
        progressBar =
            findViewById<ProgressBar>(R.id.privacy_policy_progress_bar).apply { visibility = View.GONE }

        // Built once and reused by every error path; the positive button reloads the page before
        // the dialog closes.
        this.networkConnectionAlert =
            AlertDialog.Builder(this).setMessage(R.string.error_network_required)
                .setPositiveButton(R.string.launch_try_again) { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) loadPrivacyPolicy()
                    dialog.dismiss()
                }.create()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to the screen reloads the page or re-prompts when
        // offline.
        if (!ApplicationUtils.isNetworkAvailable(this)) {
            showNetworkConnectionAlert()
        } else {
            loadPrivacyPolicy()
        }

        // Style the status bar to match the activation background
        val statusBarColor = ContextCompat.getColor(this, R.color.activationBackground)
        this.styleStatusBar(statusBarColor)
    }

    override fun onDestroy() {
        // The dialog is never created when onCreate finished early, so the guard avoids touching
        // an unset lateinit.
        if (::networkConnectionAlert.isInitialized) {
            networkConnectionAlert.dismiss()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("deprecation")
    override fun onBackPressed() {
        // Back steps through pages opened inside the WebView before leaving the screen.
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    private fun onCheckBoxChecked(isChecked: Boolean) {
        acceptButton.isEnabled = isChecked
    }

    private fun onClickSubmitButton() {
        // Ignores taps that arrive after finishing has begun, so acceptance is not saved twice.
        if (isFinishing) return
        saveUserAcceptance()
        navigateToMainActivity()
    }

    private fun loadPrivacyPolicy() {
        val termsUrl = resources.getString(R.string.terms_url)
        webView.loadUrl(termsUrl)
    }

    private fun showNetworkConnectionAlert() {
        // Skips the dialog while finishing and avoids a second show when both an error callback
        // and onStart report a problem.
        if (!isFinishing && !networkConnectionAlert.isShowing) {
            networkConnectionAlert.show()
        }
    }

    private fun saveUserAcceptance() {
        // Writes nothing if the box is unchecked; the button is only enabled while it is checked,
        // so this normally proceeds.
        if (!checkBox.isChecked) return
        DataStore.setRequiredPrivacyPolicyAccepted(this, true)
    }

    private fun navigateToMainActivity() {
        if (isFinishing) return
        // The caller gets RESULT_OK only through the submit path; finishing by back leaves the
        // default result.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
