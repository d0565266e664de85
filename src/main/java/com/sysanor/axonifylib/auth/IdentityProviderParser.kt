package com.sysanor.axonifylib.auth

import android.net.Uri
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the identity provider from the payload of the web app's oauthLogin action. Its keys are
 * the property names of [IdentityProvider], [DiscoveryProvider] and [EndpointProvider].
 */
object IdentityProviderParser {
    private const val LOG_TAG = "IdentityProviderParser"
    private const val DEFAULT_RESPONSE_TYPE = "code"

    /**
     * @return a [DiscoveryProvider] when the payload has a discoveryUri, an [EndpointProvider] when
     * it has an authorizationUri and a tokenEndpointUri, or null when it holds no usable provider.
     */
    @JvmStatic
    fun fromJSON(payload: String): IdentityProvider? {
        return try {
            val json = JSONObject(payload)
            val providerName = json.requireText("providerName")
            val clientId = json.requireText("clientId")
            val responseType = json.optString("responseType").ifEmpty { DEFAULT_RESPONSE_TYPE }
            val redirectUri = Uri.parse(json.requireText("redirectUri"))
            val scopes = json.optJSONArray("scopes")?.let { array ->
                (0 until array.length()).map { array.getString(it) }
            } ?: emptyList()
            val prompt = if (json.isNull("prompt")) null else json.getString("prompt")

            when {
                json.has("discoveryUri") -> DiscoveryProvider(
                    providerName, clientId, responseType, redirectUri, scopes, prompt,
                    Uri.parse(json.requireText("discoveryUri"))
                )
                json.has("authorizationUri") && json.has("tokenEndpointUri") -> EndpointProvider(
                    providerName, clientId, responseType, redirectUri, scopes, prompt,
                    Uri.parse(json.requireText("authorizationUri")),
                    Uri.parse(json.requireText("tokenEndpointUri"))
                )
                else -> null
            }
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Unable to read the identity provider", e)
            null
        }
    }

    private fun JSONObject.requireText(key: String): String =
        getString(key).ifBlank { throw JSONException("$key is empty") }
}
