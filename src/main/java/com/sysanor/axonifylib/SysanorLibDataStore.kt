/*
 * Persists two strings, the credentials and the application URL, in one private SharedPreferences
 * file that each method reopens through getPrefs.
 */
package com.sysanor.axonifylib

import android.content.Context
import android.content.SharedPreferences

object SysanorLibDataStore {

    private const val SYSANOR_STRING_PREFS = "SysanorSDKStringPrefs"
    private const val USER_CREDENTIALS = "user_credentials"
    private const val APPLICATION_URL = "application_url"

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences {
        // The file name is fixed, so every caller shares one store, and MODE_PRIVATE keeps it to
        // this app.
        return context.getSharedPreferences(SYSANOR_STRING_PREFS, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun setCredentials(context: Context, encryptedCredentials: String?) {
        val editor = getPrefs(context).edit()
        // Passing null to putString removes the key, so getCredentials then returns null, as after
        // removeCredentials.
        editor.putString(USER_CREDENTIALS, encryptedCredentials)
        // apply updates memory at once but writes to disk asynchronously.
        editor.apply()
    }

    @JvmStatic
    fun getCredentials(context: Context): String? {
        return getPrefs(context).getString(USER_CREDENTIALS, null)
    }

    @JvmStatic
    fun removeCredentials(context: Context) {
        val editor = getPrefs(context).edit()
        editor.remove(USER_CREDENTIALS)
        editor.apply()
    }

    @JvmStatic
    fun setApplicationURL(context: Context, applicationURL: String?) {
        val editor = getPrefs(context).edit()
        editor.putString(APPLICATION_URL, applicationURL)
        editor.apply()
    }

    @JvmStatic
    fun getApplicationURL(context: Context): String? {
        return getPrefs(context).getString(APPLICATION_URL, null)
    }
}
