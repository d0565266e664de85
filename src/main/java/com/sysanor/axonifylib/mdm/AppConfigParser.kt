/*
 * Builds JSON answers and tenant values from the app's managed restrictions, which it reads
 * through RestrictionsManager. getAppConfigJSON takes the requested key from a payload. For
 * samlOverrides, it collects the url string of each bundle in the samlOverrides parcelable array.
 * Any other key is answered with an object that maps that key to JSON null. Tenant lookups read
 * the tenantOverride string, trimmed, and treat a blank value as absent; every restriction read
 * goes through getApplicationRestrictions.
 */
package com.sysanor.axonifylib.mdm

import android.annotation.SuppressLint
import android.content.Context
import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.annotation.RequiresApi
import org.json.JSONException
import org.json.JSONObject

internal object AppConfigParser {
    private const val LOG_TAG = "AppConfigParser"
    private const val SAML_OVERRIDES_ARRAY_RESTRICTION_KEY = "samlOverrides"
    private const val SAML_OVERRIDES_JSON_KEY = "samlOverrides"
    private const val SAML_OVERRIDES_URL_KEY = "url"
    private const val TENANT_OVERRIDE_RESTRICTION_KEY = "tenantOverride"

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun getApplicationRestrictions(context: Context): Bundle? {
        return (context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).applicationRestrictions
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun getSAMLOverridesParcelables(context: Context): Array<Parcelable>? {
        return getApplicationRestrictions(context)?.let { bundle ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelableArray(SAML_OVERRIDES_ARRAY_RESTRICTION_KEY, Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelableArray(SAML_OVERRIDES_ARRAY_RESTRICTION_KEY)
            }
        }
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun getSAMLOverridesJSON(context: Context): JSONObject {
        // Entries that are not Bundles, or that lack a url, are dropped, and a missing array gives
        // an empty list, so the result always has a samlOverrides array; for example, two bundles
        // of which only one has a url give a one-element array.
        val samlOverrides = getSAMLOverridesParcelables(context)?.map { parcelable ->
            (parcelable as? Bundle)?.getString(SAML_OVERRIDES_URL_KEY)
        }?.filterNotNull() ?: emptyList()

        return JSONObject(mapOf(SAML_OVERRIDES_JSON_KEY to samlOverrides))
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun hasSamlOverrides(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return false }
        // True when the array exists with at least one element, even if no element yields a url.
        return getSAMLOverridesParcelables(context)?.isNotEmpty() ?: false
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun getAppConfigJSON(context: Context, payload: String): JSONObject {
        val appConfigKey = AppConfigKeyParser.parseAppConfigKey(payload)

        // An unrecognized key or malformed JSON falls through to an object mapping the raw key
        // text to null; if no key text can be read, the result is an empty object.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appConfigKey != null) {
            when (appConfigKey) {
                AppConfigKey.SAML_OVERRIDES -> getSAMLOverridesJSON(context)
                else -> emptyJSON(appConfigKey.value)
            }
        } else {
            emptyJSON(AppConfigKeyParser.parseInvalidKey(payload))
        }
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun getAppConfigTenant(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return null }
        // Whitespace-only values become null; for example, " t1 " gives "t1" and "  " gives null.
        return getApplicationRestrictions(context)?.getString(TENANT_OVERRIDE_RESTRICTION_KEY)?.trim()?.ifEmpty { null }
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun hasTenantOverride(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return false }
        return getAppConfigTenant(context) != null
    }

    @JvmStatic
    @SuppressLint("LongLogTag")
    internal fun emptyJSON(key: String?): JSONObject {
        return JSONObject().apply {
            key?.let {
                try {
                    this.put(it, JSONObject.NULL)
                } catch (ex: JSONException) {
                    Log.e(LOG_TAG, String.format("Unable to add null value for key: %s", key))
                }
            }
        }
    }
}
