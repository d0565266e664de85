package com.sysanor.base

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLHandshakeException

/**
 * Activation service that can be used to verify if the tenant name provided by the user is correct or not.
 */
class ActivationService(
        private val context: Context,
) {

    /**
     * Response wrapper that contains the result of the activation.
     *
     * @param success If the tenant is correct or not.
     * @param redirectUrl The URL the request ended at after following redirects.
     */
    data class Response(
            val success: Boolean,
            val redirectUrl: String?,
    )

    companion object {
        /**
         * Connection timeout for the HEAD request validating the user input.
         */
        private const val ACTIVATION_REQUEST_TIMEOUT_SECONDS = 20
    }

    /**
     * Checks the availability of the introduced Sysanor tenant.
     * Sends a HTTP HEAD request and depending on its response returns the final server URL or no URL, if a connection cannot be established.
     *
     * @param tenantName The tenant name to check.
     * @return Response containing if the server is accessible or not.
     */
    suspend fun pokeServer(tenantName: String): Response {
        // Runs all blocking network work on the IO dispatcher, so callers may invoke this from the
        // main thread.
        return withContext(Dispatchers.IO) {
            try {
                // Short delay before checking the tenant
                Thread.sleep(500)

                try {
                    // Without Play Services the tenant is accepted with no redirect URL, and no
                    // request is sent.
                    installSupportForTls12IfNeeded()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    // Allow the user to proceed if the security provider can't be updated
                    return@withContext Response(true, null)
                } catch (e: GooglePlayServicesRepairableException) {
                    // Allow the user to proceed if the security provider can't be updated
                    return@withContext Response(true, null)
                }

                // No URL can be formed for this tenant name, so it fails without touching the
                // network.
                val url = ApplicationUtils.getApplicationUrl(tenantName, context)
                    ?: return@withContext Response(false, null)

                // A URL that is not HTTP(S) throws here; the generic handler below turns that into
                // a failure.
                val connection = URL(url).openConnection() as? HttpURLConnection
                    ?: throw IOException("URL is not an Http URL")

                connection.apply {
                    allowUserInteraction = false
                    instanceFollowRedirects = true
                    setRequestProperty("Accept-Encoding", "identity")
                    requestMethod = "HEAD"
                    // 20 s × 1000 = 20000 ms, applied to connecting only.
                    connectTimeout = ACTIVATION_REQUEST_TIMEOUT_SECONDS * 1000
                }

                connection.connect()

                // Reading the input stream forces the request to complete and any redirects to be
                // followed. A 4xx or 5xx response throws IOException here, which ends in a failure
                // result.
                connection.inputStream // ensures that even contents of redirect page is accessed
                // After redirects are followed, url holds the final address rather than the one
                // requested.
                val redirectUrl = connection.url.toString()
                val responseCode = connection.responseCode
                connection.disconnect()

                // Only a 200 counts as success; the final URL is still returned when the code
                // differs.
                Response(responseCode == HttpURLConnection.HTTP_OK, redirectUrl)
            } catch (e: SSLHandshakeException) {
                // On a TLS handshake failure, succeed only in debug mode for this tenant
                Response(ApplicationUtils.isDebugMode(tenantName), null)
            } catch (e: Exception) {
                // Timeouts, DNS failures and malformed URLs all end here as a failure.
                Response(false, null)
            }
        }
    }

    /**
     * Installs newer TLS versions if needed.
     *
     * @throws GooglePlayServicesRepairableException Google Play Services is not available, but the user can resolve the issue
     * @throws GooglePlayServicesNotAvailableException Google Play Services is not available entirely.
     */
    private fun installSupportForTls12IfNeeded()
            = ProviderInstaller.installIfNeeded(context)
}
