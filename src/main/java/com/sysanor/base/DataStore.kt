/*
 * Keeps the app's small persistent values in one private SharedPreferences file: the FCM token,
 * the tenant name and redirect URL, the serialized auth state with its identity provider name, a
 * legacy channel id, a privacy-policy flag, migration instructions, a first-login flag and a push
 * payload. Every accessor opens the same file through getPrefs, so a value written by one caller
 * is seen by any other. Each setter ends with apply, which updates the in-memory copy at once and
 * writes to disk in the background. Grouped keys, such as the tenant pair or the auth pair, are
 * written or removed in a single edit.
 */
package com.sysanor.base

import android.content.Context
import android.content.SharedPreferences

/**
 * A helper to store data in SharedPreferences
 */
object DataStore {
    /**
     * Name of the preferences file; changing it would leave every value already stored under the
     * old name unread.
     */
    private const val SYSANOR_STRING_PREFS = "SysanorStringPrefs"
    private const val TENANT_KEY_SAVED = "tenant"
    private const val TENANT_REDIRECT_URL = "tenant_redirect_url"
    private const val FCM_PROPERTY_REG_ID = "registration_id"
    private const val IDENTITY_PROVIDER_NAME = "IDENTITY_PROVIDER_NAME"
    private const val AUTH_STATE = "AUTH_STATE"
    /**
     * FCMReceiver reads this channel id, deletes that channel, then removes the key through
     * removeChannelId.
     */
    private const val NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID"
    private const val PUSH_NOTIFICATION_PAYLOAD = "pushNotificationPayload"
    private const val REQUIRED_PRIVACY_POLICY_ACCEPTED = "REQUIRED_TERMS_ACCEPTED"
    private const val MIGRATION_INSTRUCTIONS = "MIGRATION_INSTRUCTIONS"
    private const val FIRST_TIME_LOGIN = "FIRST_TIME_LOGIN"

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(SYSANOR_STRING_PREFS, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getFcmRegistrationId(context: Context): String? {
        // Returns null until FCMReceiver.onNewToken has stored a token.
        return getPrefs(context).getString(FCM_PROPERTY_REG_ID, null)
    }

    @JvmStatic
    fun setFcmRegistrationId(context: Context, regId: String) {
        val editor = getPrefs(context).edit()
        editor.putString(FCM_PROPERTY_REG_ID, regId)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getTenantName(context: Context): String? {
        return getPrefs(context).getString(TENANT_KEY_SAVED, null)
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun setTenantName(context: Context, tenantName: String) {
        val editor = getPrefs(context).edit()
        editor.putString(TENANT_KEY_SAVED, tenantName)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun clearTenant(context: Context) {
        // Tenant name and redirect URL are dropped in the same edit, so after apply a reader never
        // sees one without the other.
        val editor = getPrefs(context).edit()
        editor.remove(TENANT_KEY_SAVED)
        editor.remove(TENANT_REDIRECT_URL)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun setTenantRedirectURL(context: Context, tenantRedirectURL: String) {
        val editor = getPrefs(context).edit()
        editor.putString(TENANT_REDIRECT_URL, tenantRedirectURL)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getTenantRedirectURL(context: Context): String? {
        return getPrefs(context).getString(TENANT_REDIRECT_URL, null)
    }

    @JvmStatic
    fun persistAuthState(context: Context, identityProviderName: String, authState: String){
        // Auth state and provider name are written in one edit so they change together;
        // clearAuthState removes both the same way.
        val editor = getPrefs(context).edit()
        editor.putString(AUTH_STATE, authState)
        editor.putString(IDENTITY_PROVIDER_NAME, identityProviderName)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun clearAuthState(context: Context){
        val editor = getPrefs(context).edit()
        editor.remove(AUTH_STATE)
        editor.remove(IDENTITY_PROVIDER_NAME)
        editor.apply()
    }

    @JvmStatic
    fun getAuthState(context: Context): String? {
        return getPrefs(context).getString(AUTH_STATE, null)
    }

    @JvmStatic
    fun getIdentityProviderName(context: Context): String? {
        return getPrefs(context).getString(IDENTITY_PROVIDER_NAME, null)
    }

    @JvmStatic
    @Deprecated("Use static FCMReceiver channel id instead")
    fun getChannelId(context: Context): String? {
        return getPrefs(context).getString(NOTIFICATION_CHANNEL_ID, null)
    }

    @JvmStatic
    fun removeChannelId(context: Context){
        val editor = getPrefs(context).edit()
        editor.remove(NOTIFICATION_CHANNEL_ID)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getRequiredPrivacyPolicyAccepted(context: Context) = getPrefs(context).getBoolean(REQUIRED_PRIVACY_POLICY_ACCEPTED, false)

    @JvmStatic
    @Suppress("UNUSED")
    fun setRequiredPrivacyPolicyAccepted(context: Context, policyAccepted: Boolean) {
        val editor = getPrefs(context).edit()
        editor.putBoolean(REQUIRED_PRIVACY_POLICY_ACCEPTED, policyAccepted)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun setMigrationInstructions(context: Context, migrationInstructions: String) {
        val editor = getPrefs(context).edit()
        editor.putString(MIGRATION_INSTRUCTIONS, migrationInstructions)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getMigrationInstructions(context: Context) = getPrefs(context).getString(MIGRATION_INSTRUCTIONS, null)

    @JvmStatic
    @Suppress("UNUSED")
    fun clearMigrationInstructions(context: Context) {
        val editor = getPrefs(context).edit()
        editor.remove(MIGRATION_INSTRUCTIONS)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getFirstTimeLogin(context: Context) = getPrefs(context).getBoolean(FIRST_TIME_LOGIN, true)

    @JvmStatic
    @Suppress("UNUSED")
    fun setFirstTimeLogin(context: Context, firstTimeLogin: Boolean) {
        val editor = getPrefs(context).edit()
        editor.putBoolean(FIRST_TIME_LOGIN, firstTimeLogin)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun getPushNotificationPayload(context: Context): String? {
        return getPrefs(context).getString(PUSH_NOTIFICATION_PAYLOAD, null)
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun setPushNotificationPayload(context: Context, payload: String?) {
        val editor = getPrefs(context).edit()
        // A null payload removes the key, because Editor.putString treats null like remove, so a
        // later get returns null.
        editor.putString(PUSH_NOTIFICATION_PAYLOAD, payload)
        editor.apply()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun clearPushNotificationPayload(context: Context) {
        val editor = getPrefs(context).edit()
        editor.remove(PUSH_NOTIFICATION_PAYLOAD)
        editor.apply()
    }
}
