/*
 * Checks ActivationActivity, where the user enters a tenant name, and TenantInputLayout's dropdown
 * mode. activate types a name, taps the button and runs the main looper. tenantError and busy then
 * read the field's error and the progress bar. Tests that use ShadowProviderInstaller have the
 * name looked up against the TenantServer and wait for the activity to finish or go idle. The test
 * without that shadow shows any name accepted with no redirect URL. The server is closed after
 * each test.
 */
package com.sysanor.base

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.sysanor.app
import com.sysanor.idle
import com.sysanor.launchSysanor
import com.sysanor.loadedUrl
import com.sysanor.nextStartedActivity
import com.sysanor.setOnline
import com.sysanor.stubs.ShadowProviderInstaller
import com.sysanor.stubs.TenantServer
import com.sysanor.sysanor.R
import com.sysanor.view.TenantInputLayout
import com.sysanor.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val server = TenantServer(setOf("acme"))

    @After
    fun stopServer() = server.close()

    private fun open(intent: Intent = Intent(app, ActivationActivity::class.java)) =
        Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().get()

    private fun ActivationActivity.activate(name: String) {
        findViewById<EditText>(R.id.tenant).setText(name)
        findViewById<View>(R.id.activate_button).performClick()
        idle()
    }

    private val ActivationActivity.tenantError get() = findViewById<EditText>(R.id.tenant).error?.toString()

    private val ActivationActivity.busy get() = findViewById<View>(R.id.progress_bar).visibility == View.VISIBLE

    @Test
    fun emptyNameAndNoNetworkShowTheirErrors() {
        val activity = open()
        // A name that is only spaces counts as empty.
        activity.activate("  ")
        assertEquals(app.getString(R.string.error_field_required), activity.tenantError)

        // Being offline is reported before any lookup starts, so the progress bar never shows.
        setOnline(false)
        activity.activate("acme")
        assertEquals(app.getString(R.string.error_network_required), activity.tenantError)
        assertFalse(activity.busy)
    }

    @Test
    @Config(shadows = [ShadowProviderInstaller::class])
    fun servedTenantIsSavedAndSysanorActivityThenLoadsIt() {
        // Launching with no tenant starts activation first. That same intent is used, so its
        // result can be routed back to SysanorActivity below.
        val sysanor = launchSysanor().get()
        val activationIntent = nextStartedActivity()!!
        val activation = open(activationIntent)
        val tenant = server.tenantName("acme")

        // The name is padded and uppercased, yet the stored name equals the server's form, so the
        // input is trimmed and lowercased before use.
        activation.activate(" ${tenant.uppercase()} ")
        waitFor { activation.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activation).resultCode)
        assertEquals(tenant, DataStore.getTenantName(app))
        val applicationUrl = "http://${tenant.removePrefix("ip-")}/training/index.html"
        assertEquals(applicationUrl, DataStore.getTenantRedirectURL(app))
        // Returning RESULT_OK to SysanorActivity makes it load the saved URL with a
        // supportedFeatures query added.
        shadowOf(sysanor).receiveResult(activationIntent, Activity.RESULT_OK, null)
        idle()
        assertTrue(sysanor.loadedUrl!!.startsWith("$applicationUrl?supportedFeatures="))
    }

    @Test
    @Config(shadows = [ShadowProviderInstaller::class])
    fun unservedTenantShowsTheInvalidTenantErrorAndActivateWorksAgain() {
        val activation = open()
        // An unknown name ends with the invalid-tenant error, nothing stored and the activity
        // still open.
        activation.activate(server.tenantName("unknown"))
        waitFor { !activation.busy }

        assertEquals(app.getString(R.string.error_invalid_tenant), activation.tenantError)
        assertNull(DataStore.getTenantName(app))
        assertFalse(activation.isFinishing)
        // The button works again after a failed lookup: the new lookup shows progress at once and
        // then finishes.
        activation.activate(server.tenantName("acme"))
        assertTrue(activation.busy)
        waitFor { activation.isFinishing }
    }

    @Test
    fun withoutPlayServicesAnyNameIsAcceptedWithoutARedirectUrl() {
        val activation = open()
        activation.activate(server.tenantName("unknown"))
        waitFor { activation.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activation).resultCode)
        assertEquals(server.tenantName("unknown"), DataStore.getTenantName(app))
        assertNull(DataStore.getTenantRedirectURL(app))
    }

    @Test
    fun migrationHelpShowsWhenTheOtherAppIsInstalledOnAFirstLoginAndStartsIt() {
        // With no other app installed, the migration help button stays hidden.
        assertEquals(View.GONE, open().findViewById<View>(R.id.migration_help_button).visibility)

        val otherApp = ComponentName("com.greengagemobile", "com.greengagemobile.MainActivity")
        shadowOf(app.packageManager).apply {
            // The other app needs an installed package and a launcher activity before the button
            // shows and launches it.
            installPackage(PackageInfo().apply { packageName = otherApp.packageName })
            addActivityIfNotPresent(otherApp)
            addIntentFilterForActivity(otherApp, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            })
        }
        val help = open().findViewById<View>(R.id.migration_help_button)
        assertEquals(View.VISIBLE, help.visibility)
        help.performClick()
        assertEquals(otherApp.packageName, nextStartedActivity()!!.component!!.packageName)

        // Once first login is over, the button is hidden even with the other app present.
        DataStore.setFirstTimeLogin(app, false)
        assertEquals(View.GONE, open().findViewById<View>(R.id.migration_help_button).visibility)
    }

    @Test
    fun filledTenantArraysShowTheDropdownInsteadOfTheTextField() {
        // The overridden Resources supply non-empty tenant arrays. The second display entry is
        // empty while its value is not.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getTextArray(id: Int): Array<CharSequence> = when (id) {
                R.array.tenant_dropdown_display_array -> arrayOf("Acme", "")
                R.array.tenant_dropdown_value_array -> arrayOf("acme", "hidden")
                else -> super.getTextArray(id)
            }
        }
        val context = object : ContextThemeWrapper(app, R.style.Theme_Sysanor) {
            override fun getResources() = resources
        }

        // Non-empty arrays make the layout show the spinner and hide both the text field and the
        // domain suffix.
        val layout = TenantInputLayout(context)

        val dropdown = layout.findViewById<Spinner>(R.id.tenant_dropdown)
        assertEquals(View.VISIBLE, dropdown.visibility)
        assertEquals(View.GONE, layout.findViewById<View>(R.id.tenant).visibility)
        assertEquals(View.GONE, layout.findViewById<View>(R.id.sysanor_domain_suffix).visibility)
        assertEquals(dropdown, layout.visibleView)
        assertEquals("Acme", dropdown.adapter.getItem(0).toString())
        // A row whose display text is empty is hidden in the drop-down list.
        assertEquals(View.GONE, dropdown.adapter.getDropDownView(1, null, dropdown).visibility)

        // Selecting position 0 sets tenantName from the value array ("acme"), not the display
        // array.
        dropdown.onItemSelectedListener!!.onItemSelected(dropdown, null, 0, 0)
        assertEquals("acme", layout.tenantName)
    }
}
