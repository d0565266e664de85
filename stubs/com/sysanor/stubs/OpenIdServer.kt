package com.sysanor.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocketFactory

/**
 * Stand-in for an OpenID Connect provider, on 127.0.0.1 over HTTPS with a certificate made at run
 * time, which [clientSocketFactory] trusts. It answers the discovery document, the authorization
 * request (a redirect back with a new code, as a provider does once the user has signed in), the
 * code exchange and the refresh, each from what the request carries.
 */
class OpenIdServer : Closeable {
    private class Grant(val clientId: String?, val nonce: String?)

    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .build()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val counter = AtomicInteger()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    val clientSocketFactory: SSLSocketFactory =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    val issuer = "https://localhost:${server.port}"
    val discoveryUri = "$issuer/.well-known/openid-configuration"
    val authorizationUri = "$issuer/authorize"
    val tokenUri = "$issuer/token"

    /** The grant types of the token requests received, in order. */
    val tokenGrantTypes: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun answer(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
        "/.well-known/openid-configuration" -> json(
            JSONObject()
                .put("issuer", issuer)
                .put("authorization_endpoint", authorizationUri)
                .put("token_endpoint", tokenUri)
                .put("jwks_uri", "$issuer/jwks")
                .put("response_types_supported", JSONArray(listOf("code")))
                .put("subject_types_supported", JSONArray(listOf("public")))
                .put("id_token_signing_alg_values_supported", JSONArray(listOf("none")))
        )
        "/authorize" -> authorize(request.url)
        "/token" -> token(form(request.body?.utf8().orEmpty()))
        else -> MockResponse.Builder().code(404).build()
    }

    private fun authorize(url: HttpUrl): MockResponse {
        val code = "code-${counter.incrementAndGet()}"
        // The code is issued at once, with no sign-in, and any PKCE challenge is not stored, so
        // the exchange below checks only client_id, where a real provider checks the verifier too.
        grants[code] = Grant(url.queryParameter("client_id"), url.queryParameter("nonce"))
        val redirect = "${url.queryParameter("redirect_uri")}?code=$code&state=${url.queryParameter("state")}"
        return MockResponse.Builder().code(302).addHeader("Location", redirect).build()
    }

    private fun token(form: Map<String, String>): MockResponse {
        val grantType = form["grant_type"].orEmpty()
        tokenGrantTypes += grantType
        // A code works once, being removed, but a refresh token is never removed, so it stays
        // valid after use.
        val grant = when (grantType) {
            "authorization_code" -> grants.remove(form["code"])?.takeIf { it.clientId == form["client_id"] }
            "refresh_token" -> grants[form["refresh_token"]]
            else -> null
        } ?: return json(JSONObject().put("error", "invalid_grant"), 400)

        val n = counter.incrementAndGet()
        val refreshToken = "refresh-$n"
        grants[refreshToken] = Grant(grant.clientId, null)
        return json(
            JSONObject()
                .put("access_token", "access-$n")
                .put("token_type", "Bearer")
                .put("expires_in", 3600)
                .put("refresh_token", refreshToken)
                .put("id_token", idToken(grant))
        )
    }

    /** An unsigned ID token for the grant's client, carrying the nonce of its authorization request. */
    private fun idToken(grant: Grant): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", issuer)
            .put("sub", "user")
            .put("aud", grant.clientId)
            .put("iat", now)
            .put("exp", now + 3600)
        grant.nonce?.let { claims.put("nonce", it) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The token is unsigned, with alg none, and the jwks_uri advertised above answers 404; a
        // real provider signs its tokens and publishes its keys there.
        return encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + "."
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun json(body: JSONObject, code: Int = 200) = MockResponse.Builder()
        .code(code)
        .addHeader("Content-Type", "application/json")
        .body(body.toString())
        .build()

    override fun close() = server.close()
}
