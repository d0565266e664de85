package com.sysanor.base

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.sysanor.sysanor.R
import com.sysanor.axonifylib.SysanorLibUtils
import com.sysanor.view.SysanorButton
import com.sysanor.view.TenantInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Activity asking the user for their organization.
 * The tenant name entered by the user is validated by making sure the URL corresponding to the tenant
 * exists on the server. Once that process is successful, the tenant is stored and the activity finishes
 * with RESULT_OK.
 */
class ActivationActivity : AppCompatActivity() {

    companion object {
        private const val NUDGE_PACKAGE_NAME = "com.greengagemobile"
    }

    // The activation input field.
    private lateinit var tenantInputLayout: TenantInputLayout

    // The migration help button.
    private lateinit var migrationHelpButton: TextView

    // AtomicBoolean used to track if we are already trying to activate or not to prevent double processing
    private val isActivating = AtomicBoolean(false)

    // The progress bar shown while activating.
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {

        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activation_layout)

        // define insets for edge to edge support
        val activationLayout = findViewById<ConstraintLayout>(R.id.activation_layout)
        ViewCompat.setOnApplyWindowInsetsListener(activationLayout) { view, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime())
            // The keyboard (ime) inset is included, so the input field is lifted above the
            // keyboard instead of being hidden by it.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // Consuming the insets stops child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }

        // Calculate the text colour that is more contrasting compared to the background color.
        val backgroundColor = ContextCompat.getColor(this, R.color.activationBackground)
        val textColor = SysanorLibUtils.getContrastingBlackOrWhiteFromColour(backgroundColor)

        tenantInputLayout = findViewById<TenantInputLayout>(R.id.tenant_input_layout).apply {
            setTextColor(textColor)
        }

        findViewById<SysanorButton>(R.id.activate_button).setOnClickListener {
            attemptActivate()
        }

        findViewById<TextView>(R.id.activation_optional_text).apply {
            setTextColor(textColor)
        }
        findViewById<TextView>(R.id.activation_help_text).apply {
            setTextColor(textColor)
        }
        migrationHelpButton = findViewById<TextView>(R.id.migration_help_button).apply {
            setTextColor(ContextCompat.getColor(this@ActivationActivity, R.color.buttonBackground))
            setOnClickListener { migrationHelpButtonClicked() }
            visibility = migrationHelpVisibility()
        }

        progressBar = findViewById<ProgressBar>(R.id.progress_bar).apply {
            visibility = View.GONE
            indeterminateTintList = ColorStateList.valueOf(textColor)
        }
    }

    override fun onStart() {
        super.onStart()
        // Checked again on every start because Nudge may have been installed or removed, or the
        // first-time-login flag changed, while the activity was stopped.
        migrationHelpButton.visibility = migrationHelpVisibility()

        ContextCompat.getColor(this, R.color.activationBackground).let { backgroundColor ->
            styleStatusBar(backgroundColor)
        }
    }

    /**
     * Dismisses the keyboard, if it is displayed at the moment.
     */
    private fun dismissKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Attempts to verify if the tenant typed by the user is valid (by attempting to access its URL).
     * In case the tenant is not valid, displays an error. Otherwise, persists the tenant and calls
     * setResult(RESULT_OK).
     */
    private fun attemptActivate() {
        if (isActivating.get()) {
            // prevent double activation from being run
            return
        }
        // The flag stays true until validation fails or the coroutine finishes, so further taps on
        // the button are ignored meanwhile.
        isActivating.set(true)

        // Reset errors.
        tenantInputLayout.setError(null)

        var cancel = false
        var focusView: View? = null

        // Store values at the time of the login attempt.
        val tenantName = tenantInputLayout.tenantName.toString()

        // Check for a non-empty tenant name.
        if (tenantName == TenantInputLayout.UNSELECTED_DEFAULT_TENANT_TEXT || tenantName.isEmpty()) {
            tenantInputLayout.setError(getString(R.string.error_field_required))
            focusView = tenantInputLayout.visibleView
            cancel = true
        }

        // check network connectivity
        if (!ApplicationUtils.isNetworkAvailable(this)) {
            // Both checks always run; when both fail, this network message replaces the
            // required-field error.
            tenantInputLayout.setError(getString(R.string.error_network_required))
            focusView = tenantInputLayout.visibleView
            cancel = true
        }

        // Prevent invalid tenants names from being stored
        if (cancel) {
            // There was an error; don't attempt activation and focus the first
            // form field with an error.
            focusView?.requestFocus()
            // Cleared here so the user can correct the input and tap again.
            isActivating.set(false)
        } else {
            dismissKeyboard()

            // Show a progress spinner, and kick off the user activation attempt.
            showProgress(true)

            // Poke the server in a coroutine tied to the activity lifecycle.
            lifecycleScope.launch(Dispatchers.Main) {

                // pokeServer moves its blocking work to the IO dispatcher itself, so suspending
                // here keeps the main thread free.
                val response = ActivationService(this@ActivationActivity).pokeServer(tenantName)

                if (response.success) {
                    DataStore.setTenantName(this@ActivationActivity, tenantName)
                    // The redirect URL is stored only when the server check produced one; it is
                    // null when the TLS provider update is skipped.
                    response.redirectUrl?.let {
                        DataStore.setTenantRedirectURL(this@ActivationActivity, it)
                    }
                    // The result must be set before finish() for the caller to receive RESULT_OK.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    tenantInputLayout.setError(getString(R.string.error_invalid_tenant))
                    tenantInputLayout.visibleView.requestFocus()
                }

                // Runs on both success and failure, so the spinner hides and activation can be
                // retried.
                isActivating.set(false)
                showProgress(false)
            }
        }
    }

    /**
     * Shows or hides the progress bar.
     */
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * @return Is the Nudge app installed on this device
     */
    private fun isNudgeInstalled(): Boolean {
        return try {
            // From API 33 the PackageInfoFlags overload is used; the int-flags overload is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(NUDGE_PACKAGE_NAME, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(NUDGE_PACKAGE_NAME, 0)
            }
            // Any successful lookup means the package is installed; only NameNotFoundException
            // counts as absent.
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * @return View.VISIBLE if the user should see the Migration Help link, or View.GONE otherwise.
     */
    private fun migrationHelpVisibility(): Int {
        if (isNudgeInstalled()) {
            // Shown only when Nudge is installed and the first-time-login flag is set.
            if (DataStore.getFirstTimeLogin(this)) {
                return View.VISIBLE
            }
        }
        return View.GONE
    }

    /**
     * Respond to the user pressing the Migration Help link.
     */
    private fun migrationHelpButtonClicked() {
        // Checked again because the app may have been removed after the button was shown.
        if (!isNudgeInstalled()) {
            return
        }
        // May return null when the package has no launch activity; any failure from starting it is
        // caught below.
        val intent = packageManager.getLaunchIntentForPackage(NUDGE_PACKAGE_NAME)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Ignore exceptions.
        }
    }
}
