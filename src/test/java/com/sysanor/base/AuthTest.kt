/*
 * Runs the OAuth flow of SysanorActivity through AppAuth against OpenIdServer over HTTPS. Before
 * each test the default SSL socket factory is swapped for the server's client factory and a
 * Browser is installed without custom tabs. After each test the original factory is restored and
 * the server closed. The page sends oauthLogin or reauthenticateOAuth with sendFromPage. The
 * activity answers by loading a URL that contains oauthAuthState, and lastAuthState reads the data
 * of that last message. signIn plays the browser's part between AppAuth's activities and the
 * server.
 */
package com.sysanor.base

import android.content.Intent
import android.net.Uri
import com.sysanor.app
import com.sysanor.idle
import com.sysanor.lastMessageToPage
import com.sysanor.launchSysanor
import com.sysanor.loadedUrl
import com.sysanor.nextStartedActivity
import com.sysanor.sendFromPage
import com.sysanor.stubs.Browser
import com.sysanor.stubs.OpenIdServer
import com.sysanor.waitFor
import com.sysanor.webView
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = OpenIdServer()
    private val defaultSocketFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun trustTheProvider() {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory)
        Browser.install(app, withCustomTabs = false)
    }

    @After
    fun stopTheProvider() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        server.close()
    }

    /**
     * Builds the provider JSON that the page sends. endpoints are appended, so a test chooses
     * either a discoveryUri or explicit authorization and token URIs.
     */
    private fun provider(vararg endpoints: Pair<String, String>) = JSONObject()
        .put("providerName", "okta")
        .put("clientId", "app-client")
        .put("responseType", "code")
        .put("redirectUri", "com.sysanor.sysanor:/oauth2redirect")
        .put("scopes", JSONArray(listOf("openid", "profile")))
        .put("prompt", "login")
        .apply { endpoints.forEach { (key, value) -> put(key, value) } }

    private fun ActivityController<SysanorActivity>.lastAuthState(): JSONObject {
        // The wait keys on the loaded URL, so a test loads about:blank before a repeated request.
        // Otherwise the previous answer would satisfy the wait.
        waitFor { get().loadedUrl.orEmpty().contains("oauthAuthState") }
        return get().lastMessageToPage().getJSONObject("data")
    }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // Polls until an activity start is recorded and keeps that intent.
        waitFor { nextStartedActivity()?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Sends oauthLogin and plays the browser: the authorization request goes to the provider,
     * whose redirect comes back through AppAuth's activities. Returns the request that the browser
     * received and the response intent that SysanorActivity receives.
     */
    private fun signIn(page: ActivityController<SysanorActivity>, provider: JSONObject): Pair<Uri, Intent> {
        page.get().sendFromPage("oauthLogin", provider)
        // The first start is AppAuth's management activity. Setting it up starts the browser
        // intent, addressed to Browser.PACKAGE.
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, nextStarted()).setup()
        val request = nextStarted().also { assertEquals(Browser.PACKAGE, it.`package`) }.data!!

        val connection = URL(request.toString()).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the Location header yields the provider's redirect to the
        // app's URI.
        connection.instanceFollowRedirects = false
        val redirect = Uri.parse(connection.getHeaderField("Location"))
        // The receiver activity gets the redirect and starts the management activity again. That
        // intent is delivered with newIntent and a restart, and the management activity then
        // starts the response intent.
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).create()
        management.pause().stop().newIntent(nextStarted()).restart().start().resume()
        return request to nextStarted()
    }

    @Test
    fun discoverySignInSavesTheStateAndSendsFreshTokens() {
        val page = launchSysanor("acme")
        val (request, response) = signIn(page, provider("discoveryUri" to server.discoveryUri))

        assertEquals("app-client", request.getQueryParameter("client_id"))
        assertEquals("openid profile", request.getQueryParameter("scope"))
        assertEquals("com.sysanor.sysanor:/oauth2redirect", request.getQueryParameter("redirect_uri"))
        assertEquals("login", request.getQueryParameter("prompt"))
        // The page hears "success" as soon as the browser is opened, before any token exists.
        assertEquals("success", page.lastAuthState().getString("status"))

        assertEquals(AuthenticationHandler.AUTH_RESPONSE_INTENT_ACTION, response.action)
        // Delivering the response to SysanorActivity makes it exchange the code and persist a
        // state with an access token.
        page.newIntent(Intent(response))
        waitFor { DataStore.getAuthState(app)?.let { AuthState.jsonDeserialize(it).accessToken } != null }
        assertEquals("okta", DataStore.getIdentityProviderName(app))

        // With a valid stored state, the page receives the stored tokens and the provider name.
        page.get().sendFromPage("reauthenticateOAuth")
        val tokens = page.lastAuthState()
        val state = AuthState.jsonDeserialize(DataStore.getAuthState(app)!!)
        assertEquals(state.accessToken, tokens.getString("accessToken"))
        assertEquals(state.idToken, tokens.getString("idToken"))
        assertEquals("okta", tokens.getString("providerName"))

        // Setting expires_at to 0 marks the token expired, so the next request refreshes it. The
        // server then records a refresh_token grant and a new access token is sent.
        val expired = state.jsonSerialize().apply { getJSONObject("mLastTokenResponse").put("expires_at", 0L) }
        DataStore.persistAuthState(app, "okta", expired.toString())
        page.get().webView.loadUrl("about:blank")
        page.get().sendFromPage("reauthenticateOAuth")
        assertNotEquals(state.accessToken, page.lastAuthState().getString("accessToken"))
        assertEquals(listOf("authorization_code", "refresh_token"), server.tokenGrantTypes)

        // Replaying the same response causes a third token request. Afterwards the stored state
        // has no access token, and the page receives an exception.
        page.newIntent(Intent(response))
        waitFor { server.tokenGrantTypes.size == 3 }
        waitFor { DataStore.getAuthState(app)?.let { AuthState.jsonDeserialize(it).accessToken } == null }
        page.get().webView.loadUrl("about:blank")
        page.get().sendFromPage("reauthenticateOAuth")
        assertTrue(page.lastAuthState().has("exception"))
    }

    @Test
    fun endpointProviderSendsItsAuthorizationRequestToTheBrowser() {
        val page = launchSysanor("acme")
        page.get().sendFromPage(
            "oauthLogin",
            provider("authorizationUri" to server.authorizationUri, "tokenEndpointUri" to server.tokenUri)
        )

        assertEquals("success", page.lastAuthState().getString("status"))
        Robolectric.buildActivity(AuthorizationManagementActivity::class.java, nextStarted()).setup()
        val request = nextStarted().data!!
        // The browser request goes to the configured authorization URI once its query is removed.
        assertEquals(server.authorizationUri, request.buildUpon().clearQuery().build().toString())
        assertEquals("app-client", request.getQueryParameter("client_id"))
        assertEquals("login", request.getQueryParameter("prompt"))
    }

    @Test
    fun failuresReachThePageAsExceptionsAndNonProvidersAreIgnored() {
        val page = launchSysanor("acme")

        // JSON with only a providerName is not treated as a provider, so no activity is started.
        page.get().sendFromPage("oauthLogin", JSONObject().put("providerName", "okta"))
        idle()
        assertNull(nextStartedActivity())

        page.get().sendFromPage("reauthenticateOAuth")
        // With nothing stored, the page receives the no_auth_state_found exception.
        assertEquals("no_auth_state_found", page.lastAuthState().getString("exception"))

        // A stored state holding only a refresh token gives an exception whose text does not
        // include that token.
        DataStore.persistAuthState(app, "okta", """{"refreshToken":"r3fresh"}""")
        page.get().webView.loadUrl("about:blank")
        page.get().sendFromPage("reauthenticateOAuth")
        assertFalse(page.lastAuthState().getString("exception").contains("r3fresh"))

        page.get().webView.loadUrl("about:blank")
        // A discovery URI that the server does not serve makes the page receive an exception.
        page.get().sendFromPage("oauthLogin", provider("discoveryUri" to "${server.issuer}/missing"))
        assertTrue(page.lastAuthState().has("exception"))
    }
}
