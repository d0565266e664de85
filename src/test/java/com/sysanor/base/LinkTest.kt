/*
 * Robolectric tests of links opened with ACTION_VIEW. A link to the saved tenant loads over https
 * and saves its migration instructions. With no tenant saved, the link's host gives the tenant. A
 * link to another tenant loads the current tenant and sends the link to a browser, or shows a
 * toast when no browser is installed.
 */
package com.sysanor.base

import android.content.Intent
import android.net.Uri
import com.sysanor.app
import com.sysanor.idle
import com.sysanor.launchSysanor
import com.sysanor.loadedPage
import com.sysanor.nextStartedActivity
import com.sysanor.stubs.Browser
import com.sysanor.sysanor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun tenantLinkLoadsOverHttpsAndSavesItsInstructionsOnAFirstLogin() {
        val activity = launchSysanor(
            "acme",
            link("http://acme.sysanor.com/training/index.html?nudge_migration_instructions=Move%20over&page=2")
        ).get()

        // http becomes https, and nudge_migration_instructions is taken out of the query while
        // page=2 stays; its value is decoded, "Move%20over" to "Move over".
        assertEquals("https://acme.sysanor.com/training/index.html?page=2", activity.loadedPage)
        assertEquals("Move over", DataStore.getMigrationInstructions(app))
    }

    @Test
    fun withoutATenantTheLinkGivesTheTenant() {
        // No tenant is passed, so the first label of the host, "beta", is saved as the tenant.
        val activity = launchSysanor(intent = link("https://beta.sysanor.com/training/index.html")).get()

        assertEquals("beta", TenantManager.getCurrentTenant(app))
        assertEquals("https://beta.sysanor.com/training/index.html", activity.loadedPage)
    }

    @Test
    fun otherTenantsLinkLoadsTheCurrentTenantAndGoesToABrowserOrAToast() {
        val controller = launchSysanor("acme", link("https://other.sysanor.com/training/index.html?nudge_migration_instructions=x"))
        assertEquals("https://acme.sysanor.com/training/index.html", controller.get().loadedPage)
        assertEquals(app.getString(R.string.open_link_error_message), ShadowToast.getTextOfLatestToast())
        // A link to another tenant saves none of its instructions.
        assertNull(DataStore.getMigrationInstructions(app))

        // The stub browser has no Custom Tabs service, and newIntent hands the same link to the
        // running activity.
        Browser.install(app, withCustomTabs = false)
        controller.newIntent(link("https://other.sysanor.com/training/index.html?nudge_migration_instructions=x"))
        idle()
        val browserIntent = nextStartedActivity()!!
        // The forwarded intent finds the browser through a selector with the APP_BROWSER category,
        // and the instructions are stripped from its URL.
        assertTrue(browserIntent.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
        assertEquals(Intent.ACTION_VIEW, browserIntent.action)
        assertEquals("https://other.sysanor.com/training/index.html", browserIntent.dataString)
    }
}
