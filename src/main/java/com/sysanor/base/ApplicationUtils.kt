package com.sysanor.base

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.sysanor.sysanor.R
import java.util.Locale

/**
 * A utility class to help figure out which webapp to connect to
 */
object ApplicationUtils {
    /**
     * Hosts are built as "<tenant>" plus one of these suffixes, e.g. "demo" becomes
     * "demo.sysanor.com".
     */
    private const val CHINESE_INDEX_URL_DOMAIN = ".ccindex.cn"
    private const val MAIN_URL_DOMAIN = ".sysanor.com"
    private const val ALT_LOGIN = "::alt-login"
    private const val ALT_LOGIN_QUERY_PARAM = "alt-login"
    private const val DEBUG_TENANT_PREFIX_HTTP = "ip-"
    private const val DEBUG_TENANT_PREFIX_HTTPS = "ips-"

    // a tenant with a -cn suffix indicates that it is a chinese index account.
    private const val DASH_CN_SUFFIX = "-cn"

    /**
     * The two prefixes never overlap: "ips-..." does not start with "ip-", so only "ip-" tenants
     * use plain http.
     */
    @JvmStatic
    fun isDebugMode(tenantName: String?): Boolean {
        return tenantName != null
                && (tenantName.startsWith(DEBUG_TENANT_PREFIX_HTTP) || tenantName.startsWith(DEBUG_TENANT_PREFIX_HTTPS))
    }

    @JvmStatic
    fun isBasicHttpDebug(tenantName: String): Boolean {
        return isDebugMode(tenantName) && tenantName.startsWith(DEBUG_TENANT_PREFIX_HTTP)
    }

    @JvmStatic
    fun getDebugServerIp(tenantName: String?): String? {
        tenantName ?: return null
        if (!isDebugMode(tenantName)) {
            return null
        }
        return tenantName.substring(
            (if (isBasicHttpDebug(tenantName)) DEBUG_TENANT_PREFIX_HTTP else DEBUG_TENANT_PREFIX_HTTPS).length
        )
    }

    @JvmStatic
    fun getApplicationDomainUrl(tenantName: String?): String? {
        tenantName ?: return null
        if (tenantName.isEmpty()) {
            return null
        }
        return getHttpPrefix(tenantName) +
                "://" +
                if (isDebugMode(tenantName)) getDebugServerIp(tenantName) else tenantName + MAIN_URL_DOMAIN
    }

    @JvmStatic
    fun getChineseIndexDomainUrl(tenantName: String?): String? {
        tenantName ?: return null
        if (tenantName.isEmpty()) {
            return null
        }
        return getHttpPrefix(tenantName) +
                "://" +
                if (isDebugMode(tenantName)) getDebugServerIp(tenantName) else tenantName + CHINESE_INDEX_URL_DOMAIN
    }

    @JvmStatic
    fun getHttpPrefix(tenantName: String): String {
        return if (isBasicHttpDebug(tenantName)) "http" else "https"
    }

    /**
     * Checks the tenant name to see which webapp to point to
     *
     * @param tenantName the full tenant name
     * @return the full URL to the sysanor website if the tenant name is valid, null
     * if not
     */
    @JvmStatic
    fun getApplicationUrl(tenantName: String?, context: Context): String? {
        if (tenantName.isNullOrEmpty()) {
            return null
        }

        return getApplicationUriBuilder(tenantName, context)?.toString()
    }

    /**
     * Returns the uri builder suitable for modifications if different app paths need to be fetched
     */
    @JvmStatic
    fun getApplicationUriBuilder(tenantName: String?, context: Context): Uri.Builder? {
        if (tenantName.isNullOrBlank()) {
            return null
        }

        // Locale.ROOT keeps the case mapping independent of the device language, so the host and
        // the suffix checks stay stable.
        val lowerCaseTenantName = tenantName.lowercase(Locale.ROOT)
        var actualTenantName = lowerCaseTenantName
        // The alt-login suffix is removed before the -cn check, so "demo-cn::alt-login" is read as
        // a Chinese index tenant with alt login.
        val altLogin = actualTenantName.endsWith(ALT_LOGIN)

        if (altLogin) {
            actualTenantName = actualTenantName.removeSuffix(ALT_LOGIN)
        }

        val chineseIndex = actualTenantName.endsWith(DASH_CN_SUFFIX)

        if (chineseIndex) {
            actualTenantName = actualTenantName.removeSuffix(DASH_CN_SUFFIX)
        }

        val domainURL = if (chineseIndex) {
            getChineseIndexDomainUrl(actualTenantName)
        } else {
            getApplicationDomainUrl(actualTenantName)
        }

        // This is null when only suffixes were given, e.g. "-cn" strips to an empty name.
        if (domainURL == null) {
            return null
        }

        // The path comes from two string resources and is appended after the host, for both
        // domains and for debug servers.
        val builder = Uri.parse(domainURL).buildUpon()
            .appendPath(context.getString(R.string.app_fragment))
            .appendPath(context.getString(R.string.sysanor_website))
        if (altLogin) {
            builder.appendQueryParameter(ALT_LOGIN_QUERY_PARAM, "true")
        }

        return builder
    }

    /**
     * Checks if the device's network is available
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // A missing service or a null active network both count as offline.
        return connectionManager?.activeNetworkInfo != null
    }
}
