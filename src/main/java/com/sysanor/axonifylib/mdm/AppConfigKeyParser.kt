/*
 * Reads the "appConfigKey" field from a JSON payload string, either as a recognized AppConfigKey
 * or as its raw text. Each method parses the payload on its own, and both log instead of throwing
 * when the field is missing or the JSON is malformed, returning null in those cases.
 */
package com.sysanor.axonifylib.mdm

import android.annotation.SuppressLint
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("LongLogTag")
internal object AppConfigKeyParser {
    private const val APP_CONFIG_KEY = "appConfigKey"
    private const val LOG_TAG = "AppConfigKeyParser"

    /**
     * Also returns null when the field is present but names no known key; for example,
     * {"appConfigKey":"foo"} yields null.
     */
    @JvmStatic
    fun parseAppConfigKey(payload: String): AppConfigKey? {

        var appConfigKey: AppConfigKey? = null

        try {
            val json = JSONObject(payload)
            val hasKey = json.has(APP_CONFIG_KEY)

            if (hasKey) {
                val rawKey = json.getString(APP_CONFIG_KEY)
                appConfigKey = AppConfigKey.from(rawKey)
            } else {
                Log.d(LOG_TAG, String.format("getAppConfig - could not find data for key %s", APP_CONFIG_KEY))
            }
        } catch (jsonException: JSONException) {
            Log.e(LOG_TAG, "getAppConfig - An error occurred while parsing the JSON payload.", jsonException)
        }

        return appConfigKey
    }

    /**
     * Returns the raw field text whether or not it names a known key, so a caller can echo back an
     * unrecognized key.
     */
    @JvmStatic
    fun parseInvalidKey(payload: String): String? {

        var invalidKey: String? = null

        try {
            val json = JSONObject(payload)
            val hasKey = json.has(APP_CONFIG_KEY)

            if (hasKey) {
                invalidKey = json.getString(APP_CONFIG_KEY)
            } else {
                Log.d(LOG_TAG, String.format("parseInvalidKey - could not find data for key %s", APP_CONFIG_KEY))
            }
        } catch (jsonException: JSONException) {
            Log.e(LOG_TAG, "parseInvalidKey - An error occurred while parsing the JSON payload.", jsonException)
        }

        return invalidKey
    }
}
