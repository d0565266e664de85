package com.sysanor.axonifylib.auth

/**
 * Performs OpenID sign-in for the web app. The host implements it; the JavaScript bridge calls it
 * for the oauthLogin and reauthenticateOAuth actions.
 */
interface SysanorAuthenticationHandler {
    fun clearAuthState()
    fun authenticate(discoveryProvider: DiscoveryProvider)
    fun authenticate(endpointProvider: EndpointProvider)
    fun checkTokenFreshness()
    fun supportedRedirectUriSchemes(): List<String>

    /**
     * Thrown when a web view is given a second handler.
     */
    class AlreadyDefined(message: String) : RuntimeException(message)
}
