/*
 * Runs OpenID Connect sign-in for the web view fragment through AppAuth. A request is built either
 * from explicit endpoints or from a fetched discovery document, then sent with a PendingIntent
 * that reopens SysanorActivity carrying the provider name. handleAuthorizationResponse reads that
 * intent back, saves the auth state and exchanges the code for tokens. checkTokenFreshness later
 * reloads the saved state, refreshes it if needed and passes the tokens to the fragment. Each flow
 * sets the activity's push-data clearing flag to false at its start and back to true when it
 * finishes or fails.
 */
package com.sysanor.base

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sysanor.axonifylib.SysanorWebViewFragment
import com.sysanor.axonifylib.auth.SysanorAuthenticationHandler
import com.sysanor.axonifylib.auth.DiscoveryProvider
import com.sysanor.axonifylib.auth.EndpointProvider
import com.sysanor.axonifylib.auth.IdentityProvider
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import org.json.JSONException

/**
 * The `AuthenticationHandler` is an `SysanorAuthenticationHandler` implementation that performs
 * OpenID authorization and token refreshes through AppAuth.
 *
 * @param activity The underlying `SysanorActivity`.
 * @param sysanorWebViewFragment The `SysanorWebViewFragment` that Sysanor uses to show its UI.
 */
class AuthenticationHandler(
    private val activity: SysanorActivity,
    private val sysanorWebViewFragment: SysanorWebViewFragment
) : SysanorAuthenticationHandler, DefaultLifecycleObserver {

    /**
     * Created on first use and shared by the authorization, token and refresh calls below. It is
     * bound to the activity, so it has to be released in onDestroy.
     */
    private val authorizationService by lazy { AuthorizationService(activity) }

    init {
        // Registering here is what makes onDestroy run; without it the service would never be
        // disposed.
        activity.lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        authorizationService.dispose()
    }

    override fun clearAuthState() {
        DataStore.clearAuthState(activity)
    }

    override fun authenticate(discoveryProvider: DiscoveryProvider) {
        authenticateDiscoveryProvider(discoveryProvider)
    }

    override fun authenticate(endpointProvider: EndpointProvider) {
        authenticateEndpointProvider(endpointProvider)
    }

    /**
     * Used when the provider gives its authorization and token endpoints directly, so no network
     * lookup is needed before the request goes out.
     */
    private fun authenticateEndpointProvider(endpointProvider: EndpointProvider) {
        val serviceConfiguration = AuthorizationServiceConfiguration(
            endpointProvider.authorizationUri,
            endpointProvider.tokenEndpointUri
        )

        val builder = AuthorizationRequest.Builder(
            serviceConfiguration,
            endpointProvider.clientId,
            endpointProvider.responseType,
            endpointProvider.redirectUri
        )
        builder.setScopes(endpointProvider.scopes)
        // A null or empty prompt leaves the prompt parameter off the request, so the provider's
        // default behaviour applies.
        val prompt = endpointProvider.prompt
        if (!prompt.isNullOrEmpty()) {
            builder.setPrompt(prompt)
        }

        sendAuthorizationRequest(builder.build(), endpointProvider)
    }

    private fun authenticateDiscoveryProvider(discoveryProvider: DiscoveryProvider) {
        // The configuration is fetched asynchronously, so the request can only be built inside
        // this callback once the discovery document has been parsed.
        AuthorizationServiceConfiguration.fetchFromUrl(
            discoveryProvider.discoveryUri
        ) { serviceConfiguration, exception ->

            if (serviceConfiguration == null) {
                Log.e(LOG_TAG, "Failed to retrieve Open ID configuration for $discoveryProvider", exception)
                // The exception can itself be null, in which case the literal text "null" is what
                // reaches the fragment.
                sendAuthorizationError(exception?.toString() ?: "null")
                return@fetchFromUrl
            }

            val builder = AuthorizationRequest.Builder(
                serviceConfiguration,
                discoveryProvider.clientId,
                discoveryProvider.responseType,
                discoveryProvider.redirectUri
            )
            builder.setScopes(discoveryProvider.scopes)
            val prompt = discoveryProvider.prompt
            if (!prompt.isNullOrEmpty()) {
                builder.setPrompt(prompt)
            }

            sendAuthorizationRequest(builder.build(), discoveryProvider)
        }
    }

    private fun sendAuthorizationRequest(
        authorizationRequest: AuthorizationRequest,
        identityProvider: IdentityProvider
    ) {
        // The fragment hears that the provider was accepted before the browser step starts. Push
        // data clearing is held off until the response has been handled.
        sysanorWebViewFragment.sendAuthProviderSuccess()
        activity.setCanClearPushNotificationData(false)

        // AppAuth fires this intent when authorization completes. The action and the provider name
        // extra are what handleAuthorizationResponse later relies on.
        val intent = Intent(activity, SysanorActivity::class.java).apply {
            action = AUTH_RESPONSE_INTENT_ACTION
            putExtra(AUTH_RESPONSE_PROVIDER_NAME_KEY, identityProvider.providerName)
        }

        // TaskStackBuilder places SysanorActivity's parent stack beneath the result intent.
        // Request code 0 with FLAG_UPDATE_CURRENT means a later request overwrites the extras of
        // an earlier pending one.
        val pending = TaskStackBuilder.create(activity).run {
            addParentStack(SysanorActivity::class.java)
            addNextIntent(intent)
            getPendingIntent(0, PendingIntentCompat.flagMutable(PendingIntent.FLAG_UPDATE_CURRENT))
        }!!

        authorizationService.performAuthorizationRequest(authorizationRequest, pending)
    }

    override fun checkTokenFreshness() {
        activity.setCanClearPushNotificationData(false)
        // The serialized state and the provider name must both be stored; if either is missing,
        // the error sent is no_auth_state_found.
        val storedAuthState = DataStore.getAuthState(activity)
        val identityProvider = DataStore.getIdentityProviderName(activity)
        if (storedAuthState != null && identityProvider != null) {
            try {
                val authState = AuthState.jsonDeserialize(storedAuthState)

                // AppAuth first refreshes the access token if it has expired, which changes
                // authState. For that reason the state is serialized and saved again inside the
                // callback, before the tokens go to the fragment.
                authState.performActionWithFreshTokens(authorizationService) { accessToken, idToken, ex ->
                    if (ex != null) {
                        sendAuthorizationError(ex.toJsonString())
                        return@performActionWithFreshTokens
                    }
                    activity.setCanClearPushNotificationData(true)

                    val newTokens = authState.jsonSerializeString()
                    DataStore.persistAuthState(activity, identityProvider, newTokens)
                    sysanorWebViewFragment.sendAuthTokens(accessToken, idToken, identityProvider)
                }
            } catch (exception: JSONException) {
                // A corrupt stored JSON string or a state AppAuth cannot use is reported to the
                // fragment instead of crashing.
                Log.e(LOG_TAG, "Error while checking token freshness: ", exception)
                sendAuthorizationError(exception.toString())
            } catch (exception: IllegalStateException) {
                Log.e(LOG_TAG, "Generic Error while checking token freshness: ", exception)
                sendAuthorizationError(exception.toString())
            }
        } else {
            Log.e(LOG_TAG, "Error while retrieving auth state from DataStore")
            sendAuthorizationError("no_auth_state_found")
        }
    }

    /**
     * The failure paths that call this release the clearing flag before the fragment is told of
     * the error.
     */
    private fun sendAuthorizationError(errorMessage: String) {
        activity.setCanClearPushNotificationData(true)
        sysanorWebViewFragment.errorRetrievingAuthTokens(errorMessage)
    }

    override fun supportedRedirectUriSchemes(): List<String> {
        return listOf("com.sysanor.sysanor")
    }

    /**
     * A successful response is saved at once; then its code is exchanged for tokens and the merged
     * state is saved again. A response carrying only an error is also saved, so the failure is
     * kept in the stored state.
     */
    fun handleAuthorizationResponse(intent: Intent) {
        val response = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        activity.setCanClearPushNotificationData(false)

        val providerName = intent.getStringExtra(AUTH_RESPONSE_PROVIDER_NAME_KEY)
        // Without a provider name the state cannot be filed under a provider, so nothing is saved.
        if (providerName == null) {
            Log.e(LOG_TAG, "Error while retrieving provider name from intent")
            activity.setCanClearPushNotificationData(true)
            return
        }

        // A new AuthState is used here, so any state already stored for this provider is replaced
        // rather than merged.
        val authState = AuthState()

        if (response != null) {
            Log.i(LOG_TAG, "Handled Authorization Response")

            authState.update(response, ex)
            DataStore.persistAuthState(activity, providerName, authState.jsonSerializeString())

            authorizationService.performTokenRequest(
                response.createTokenExchangeRequest()
            ) { tokenResponse, exception ->
                authState.update(tokenResponse, exception)
                // Saved whether or not the exchange succeeded; on failure the state holds the
                // exception.
                DataStore.persistAuthState(activity, providerName, authState.jsonSerializeString())
                activity.setCanClearPushNotificationData(true)

                if (tokenResponse != null) {
                    Log.i(LOG_TAG, "Token Response received")
                } else {
                    Log.w(LOG_TAG, "Token Exchange failed", exception)
                }
            }
        } else if (ex != null) {
            Log.e(LOG_TAG, "Response is null, error = ", ex)
            // The cast selects the AuthorizationResponse overload of update, since a bare null
            // would be ambiguous between the overloads.
            authState.update(null as AuthorizationResponse?, ex)
            DataStore.persistAuthState(activity, providerName, authState.jsonSerializeString())
            activity.setCanClearPushNotificationData(true)
        }
    }

    companion object {
        private const val LOG_TAG = "AuthenticationHandler"
        /**
         * The action and the provider-name key tie the intent built in sendAuthorizationRequest to
         * the one read in handleAuthorizationResponse.
         */
        const val AUTH_RESPONSE_INTENT_ACTION = "com.sysanor.sysanor.HANDLE_AUTHORIZATION_RESPONSE"
        const val AUTH_RESPONSE_PROVIDER_NAME_KEY = "AuthenticationHandlerProviderName"
    }
}
