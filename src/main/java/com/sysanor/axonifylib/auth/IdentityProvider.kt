package com.sysanor.axonifylib.auth

import android.net.Uri

/**
 * An OpenID provider that the web app asks to sign in with. Each kind hands itself to the
 * handler's overload for that kind.
 */
sealed interface IdentityProvider {
    val providerName: String
    val clientId: String
    val responseType: String
    val redirectUri: Uri
    val scopes: List<String>
    val prompt: String?

    fun authenticate(handler: SysanorAuthenticationHandler)
}

/**
 * A provider whose endpoints are read from its discovery document.
 */
data class DiscoveryProvider(
    override val providerName: String,
    override val clientId: String,
    override val responseType: String,
    override val redirectUri: Uri,
    override val scopes: List<String>,
    override val prompt: String?,
    val discoveryUri: Uri
) : IdentityProvider {
    override fun authenticate(handler: SysanorAuthenticationHandler) = handler.authenticate(this)
}

/**
 * A provider whose authorization and token endpoints are given directly.
 */
data class EndpointProvider(
    override val providerName: String,
    override val clientId: String,
    override val responseType: String,
    override val redirectUri: Uri,
    override val scopes: List<String>,
    override val prompt: String?,
    val authorizationUri: Uri,
    val tokenEndpointUri: Uri
) : IdentityProvider {
    override fun authenticate(handler: SysanorAuthenticationHandler) = handler.authenticate(this)
}
