package com.sysanor.axonifylib

import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern

/**
 * A collection of methods that provide common functionality shared across
 * SDK modules.
 */
object SysanorLibUtils {

    const val SUPPORTED_FEATURES_QUERY_PARAM = "supportedFeatures"
    /**
     * Captures the value after redirectTo= up to the next '?', '&', '#' or whitespace;
     * "?a=1&redirectTo=%2Fhome&b=2" captures "%2Fhome".
     */
    private const val REDIRECT_URL_QUERY_REGEX = "[?&]redirectTo=([^?&#\\s]*)"
    /**
     * Exactly one label before the root domain: "acme.sysanor.com" matches, "a.b.sysanor.com" and
     * bare "sysanor.com" do not.
     */
    private const val DOMAIN_MATCH_REGEX = "^[\\w\\-]+\\.(sysanor\\.com|ccindex\\.cn)$"

    /**
     * Ensures that the provided URL gets decoded properly. Some URLs may
     * be incorrectly encoded with an unsupported format so a fallback charset
     * should be tried.
     *
     * @param url An encoded URL.
     * @return the decoded URL.
     */
    private fun decodeUrlWithFallbacks(url: String): String {

        // Decoding also turns '+' into a space. A malformed escape such as a lone '%' throws
        // IllegalArgumentException, which is not caught.
        return try {
            URLDecoder.decode(url, StandardCharsets.UTF_8.name())
        } catch (e: UnsupportedEncodingException) {
            URLDecoder.decode(url, "UTF-8")
        }
    }

    /**
     * Sets the optional supportedFeatures URL query parameter using a JSON
     * string encoded according to RFC 3986.
     * @param supportedFeatures JSON object of supported Sysanor features.
     * @param url A URL to add supported features to.
     * @return a modified URL with supported features replacing any existing
     * param or added as an optional param.
     */
    @JvmStatic
    internal fun addSupportedFeaturesToURL(supportedFeatures: JSONObject, url: String): String {
        // Uri.Builder percent-encodes the JSON text.
        return Uri.parse(url).buildUpon()
            .appendQueryParameter(SUPPORTED_FEATURES_QUERY_PARAM, supportedFeatures.toString())
            .build().toString()
    }

    /**
     * Traverses and removes a query parameter, if it exists in the URL.
     * The URI will be decoded with UTF-8 by default.
     * @param url an input url.
     * @param queryParam The name of the query parameter to remove.
     * @return the URL with the query parameter removed if provided in the URL,
     * or null if the URL is null or empty.
     */
    @JvmStatic
    fun removeQueryParameterFromURL(url: String?, queryParam: String?): String? {
        // Both arguments must be non-empty for any rewrite to happen.
        if (!url.isNullOrEmpty() && !queryParam.isNullOrEmpty()) {
            // Decoded before parsing and again after rebuilding, so the result is decoded text,
            // not an encoded URL.
            val uri = Uri.parse(decodeUrlWithFallbacks(url))
            val uriBuilder = uri.buildUpon()
            // The query is cleared and rebuilt from the remaining names; the path and fragment are
            // kept.
            uriBuilder.clearQuery()
            for (name in uri.queryParameterNames) {
                if (name != queryParam) {
                    // queryParameterNames holds each name once and getQueryParameter returns only
                    // the first value, so a repeated parameter keeps just its first value.
                    uriBuilder.appendQueryParameter(name, uri.getQueryParameter(name))
                }
            }
            return decodeUrlWithFallbacks(uriBuilder.build().toString())
        }
        // Empty or null url gives null; a non-empty url with an empty parameter name is returned
        // unchanged.
        return if (url.isNullOrEmpty()) null else url
    }

    /**
     * Extracts the query parameter from the URL and formats it into the
     * correct encoded format. May return any additional non-query strings
     * on the URL (such as path and router strings). Does not decode further
     * redirects within the redirectTo parameter.
     *
     * @param url to search for redirect url.
     * @return a decoded URL or an URL containing a redirect parameter.
     */
    @JvmStatic
    internal fun getRedirectFromURL(url: String?): String? {
        if (!url.isNullOrEmpty()) {
            // There may be an optional additional query param after redirectTo so the regex
            // should ignore these.
            val matcher = Pattern.compile(REDIRECT_URL_QUERY_REGEX).matcher(url)
            // Only the first redirectTo match is used; with no match the input is returned as is.
            if (matcher.find()) {
                val redirectParam = matcher.group(1)
                // The group can be empty, as in "?redirectTo=&x=1", which decodes to an empty
                // string.
                return decodeUrlWithFallbacks(redirectParam ?: return null)
            }
            return url
        }
        return null
    }

    /**
     * Validates whether two provided URLs have the same host (i.e. they are
     * both Sysanor URLs that belong to the same tenant).
     *
     * @param fromURL first URL.
     * @param toURL second URL.
     * @return `true` if both URLs have the same host and `false`
     * otherwise.
     */
    @JvmStatic
    internal fun isHostTheSame(fromURL: String?, toURL: String?): Boolean {
        if (fromURL != null && toURL != null) {

            val fromURI = Uri.parse(fromURL)
            val toURI = Uri.parse(toURL)

            val fromHost = fromURI.host
            val toHost = toURI.host
            if (fromHost != null && toHost != null) {
                return fromHost.equals(toHost, ignoreCase = true)
            }
        }
        return false
    }

    /**
     * Creates a full Sysanor URL using a tenant ID.
     * @param tenantId Domain prefix for the Sysanor URL.
     * @return a fully constructed URL.
     */
    @JvmStatic
    fun getLaunchURLFromTenantId(tenantId: String): String {
        return String.format("https://%s.sysanor.com/training/", tenantId)
    }

    /**
     * Presumes a light or dark background to determine whether black or white text
     * offers the best contrast.
     *
     * @param colour The colour scheme to use for icon and status bar elements.
     * @return black if the light contrasts against the background, or white otherwise.
     */
    @JvmStatic
    fun getContrastingBlackOrWhiteFromColour(colour: Int): Int {
        // Black only when the mean channel exceeds 90%, a sum above 688.5: (230,230,230) gives
        // 0.902 and black, (220,220,220) gives 0.863 and white. Alpha is ignored.
        return if ((Color.red(colour) + Color.green(colour) + Color.blue(colour)) / (255 + 255 + 255).toDouble() > 0.9)
            Color.BLACK
        else Color.WHITE
    }

    /**
     * Extracts the scheme from a string that might be a scheme, URI, URL or just
     * a string containing the name of a scheme. Any invalid schemes will be discarded.
     * @param redirectSchemes a list of possible URI schemes.
     * @return a extracted and sanitized list of schemes.
     */
    @JvmStatic
    internal fun sanitizeRedirectSchemes(redirectSchemes: List<String>): List<String> {
        val validRedirectSchemes: MutableList<String> = ArrayList<String>()
        for (scheme in redirectSchemes) {
            // The scheme is the part before the first ':', after trimming and lowercasing.
            val strippedSchemes = scheme.trim { it <= ' ' }.lowercase(Locale.getDefault()).split(":".toRegex())
            val schemes = (if (strippedSchemes.isEmpty()) listOf() else {
                val lastSchemesIndex =
                    strippedSchemes.indexOfLast { !it.isEmpty() }
                if (lastSchemesIndex >= 0) strippedSchemes
                    .subList(0, lastSchemesIndex + 1) else listOf()
            }).toTypedArray()
            // Only the first piece counts, so ":foo" yields an empty scheme and is discarded.
            val validScheme = if (schemes.isNotEmpty()) schemes[0] else null
            if (!validScheme.isNullOrEmpty()) {
                validRedirectSchemes.add(validScheme)
            }
        }
        return validRedirectSchemes
    }

    /**
     * Converts dp to equivalent pixels, depending on device density.
     * @param dpValue The dp value.
     * @return The equivalent pixel value as an int.
     */
    @JvmStatic
    internal fun getPixelsFromDp(dpValue: Int): Int {
        // Uses system display metrics rather than an app context. The result truncates: 10dp at
        // density 2.625 is 26.25, giving 26.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(), Resources.getSystem().displayMetrics
        ).toInt()
    }

    /**
     * Validates whether the provided URL is a valid auth.html URL for any
     * Sysanor tenant domain.
     *
     * @param url A url in string format.
     * @return `true` if the URL is a valid auth.html URL or `false` otherwise.
     */
    @JvmStatic
    internal fun isLoginUrl(url: String): Boolean {
        // The whole URL is lowercased first, so matching is case-insensitive. Only the query is
        // removed, and the path must equal "/training/auth.html" exactly, so a trailing slash
        // fails.
        val uri: Uri = Uri.parse(url.lowercase(Locale.getDefault()))
            .buildUpon()
            .clearQuery()
            .build()
        val host = uri.host
        val path = uri.path
        if (!host.isNullOrEmpty() && !path.isNullOrEmpty()) {
            val hostName = host.lowercase(Locale.getDefault())
            val lowercasePath = path.lowercase(Locale.getDefault())

            // The root domain should be an Sysanor host and the path should equal auth.html
            val domainMatcher = Pattern.compile(DOMAIN_MATCH_REGEX).matcher(hostName)
            return domainMatcher.find() &&
                "/training/auth.html" == lowercasePath
        }
        return false
    }

    /**
     * Validates whether the provided URL is a valid training homepage or more
     * specifically index.html or mobile.html (legacy) URL for any
     * Sysanor tenant domain.
     *
     * @param url A URL in string format.
     * @return `true` if the URL is a valid index.html or mobile.html URL or `false` otherwise.
     */
    @JvmStatic
    internal fun isTrainingHomepage(url: String): Boolean {
        val uri = Uri.parse(url.lowercase(Locale.getDefault()))
            .buildUpon()
            .clearQuery()
            .build()
        val host = uri.host
        val path = uri.path
        if (!host.isNullOrEmpty() && !path.isNullOrEmpty()) {
            val hostName = host.lowercase(Locale.getDefault())
            val lowercasePath = path.lowercase(Locale.getDefault())

            // Match any characters in hostname up to a .sysanor.com or .ccindex.cn
            // The root domain should be an Sysanor host.
            val domainMatcher = Pattern.compile(DOMAIN_MATCH_REGEX).matcher(hostName)
            // The path must be exactly index.html or mobile.html under /training/.
            val trainingHomepageMatcher = Pattern.compile("^/training/(index|mobile)\\.html$").matcher(lowercasePath)
            return domainMatcher.find() && trainingHomepageMatcher.find()
        }
        return false
    }
}
