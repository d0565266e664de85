/*
 * Checks the public methods of SysanorWebViewFragment. It covers the URLs its load methods build,
 * the reload of the saved URL after recreation, a second fragment added later and the return to
 * the first, and clearAppData. loadedPage drops the supportedFeatures parameter, so most URLs can
 * be compared as plain strings.
 */
package com.sysanor.axonifylib

import android.net.Uri
import com.sysanor.app
import com.sysanor.base.DataStore
import com.sysanor.base.SysanorActivity
import com.sysanor.idle
import com.sysanor.launchSysanor
import com.sysanor.loadedPage
import com.sysanor.loadedUrl
import com.sysanor.sendFromPage
import com.sysanor.stubs.AndroidKeyStoreStub
import com.sysanor.webView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentApiTest {
    /**
     * single() throws unless the activity holds exactly one fragment, so it is used only while no
     * other fragment is added.
     */
    private val SysanorActivity.fragment get() = supportFragmentManager.fragments.single() as SysanorWebViewFragment

    @Test
    fun loadMethodsLoadTheUrlsTheyBuild() {
        val activity = launchSysanor("acme").get()

        activity.fragment.loadSysanorWithTenantId("beta")
        idle()
        assertEquals("https://beta.sysanor.com/training/", activity.loadedPage)

        activity.fragment.loadSysanorWithAuthToken("t0k+n", "emp 7", 1700000000000L, "beta")
        idle()
        val url = Uri.parse(activity.loadedUrl)
        assertEquals("beta.sysanor.com", url.host)
        // The parameters come in a fixed order with supportedFeatures last. Reading back the space
        // and the plus sign unchanged shows that the values were encoded.
        assertEquals(listOf("timestamp", "employeeid", "authtoken", "supportedFeatures"), url.queryParameterNames.toList())
        assertEquals("1700000000000", url.getQueryParameter("timestamp"))
        assertEquals("emp 7", url.getQueryParameter("employeeid"))
        assertEquals("t0k+n", url.getQueryParameter("authtoken"))
    }

    @Test
    fun savedUrlIsLoadedAgainAfterRecreation() {
        val controller = launchSysanor("acme")
        // The auth.html URL carries the target page in redirectTo. After recreation, that decoded
        // target is loaded rather than auth.html.
        controller.get().fragment.loadSysanorWithURL(
            "https://acme.sysanor.com/training/auth.html?redirectTo=https%3A%2F%2Facme.sysanor.com%2Ftraining%2Findex.html%23%2Fhome"
        )
        idle()

        controller.recreate()
        idle()

        assertEquals("https://acme.sysanor.com/training/index.html#/home", controller.get().loadedPage)
    }

    @Test
    fun aFragmentAddedToAStartedActivityWorksAndItsViewComingBackReplacesTheWebView() {
        val activity = launchSysanor("acme").get()
        val first = activity.webView
        val later = SysanorWebViewFragment.newInstance()
        // The new fragment replaces the first after the activity has started, and is put on the
        // back stack so that popping brings the first one back.
        activity.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, later).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()
        later.loadSysanorWithTenantId("beta")
        idle()
        assertEquals("https://beta.sysanor.com/training/", activity.loadedPage)

        // When the first fragment's view comes back, it gets a new web view, and the old one must
        // already have been destroyed.
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertNotSame(first, activity.webView)
    }

    @After
    fun removeKeystore() = AndroidKeyStoreStub.uninstall()

    @Test
    fun clearAppDataRemovesCacheCredentialsAndAuthState() {
        // Credentials are stored only through a keystore, so the stub is installed before launch;
        // the @After method removes it.
        AndroidKeyStoreStub.install()
        val activity = launchSysanor("acme").get()
        activity.sendFromPage("storeCredentials", JSONObject().put("user", "ana"))
        DataStore.persistAuthState(app, "okta", "{}")

        activity.fragment.clearAppData(false)

        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertNull(SysanorLibDataStore.getCredentials(app))
        assertNull(DataStore.getAuthState(app))
    }
}
