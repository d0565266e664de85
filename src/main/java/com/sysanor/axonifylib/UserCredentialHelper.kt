package com.sysanor.axonifylib

import android.content.Context
import android.util.Log

/**
 * [UserCredentialHelper] provides management of securely storing a user session.
 */
internal class UserCredentialHelper(private val context: Context) {
    private var mDoesSupportUserCredentials: Boolean = false

    /**
     * setup the keystore.
     */
    init {
        // Any exception from key creation leaves support false. The other methods still run and
        // catch their own RuntimeExceptions.
        try {
            KeyStoreHelper.createKeys(context, KEYSTORE_ALIAS)
            mDoesSupportUserCredentials = true
        }
        catch (e: Exception) {
            Log.e(LOG_TAG, "Caught exception while creating KeyStore keys, user credential not supported.", e)
        }
    }

    /**
     * Will return true if create keys does not throw an exception, false otherwise
     */
    fun doesSupportUserCredentials(): Boolean {
        return mDoesSupportUserCredentials
    }

    fun storeCredentials(credentials: String?) {
        // A null value is ignored and the stored credentials stay as they were.
        if (credentials == null)
            return

        try {
            val encryptedCredentials: String = KeyStoreHelper.encrypt(KEYSTORE_ALIAS, credentials)
            SysanorLibDataStore.setCredentials(context, encryptedCredentials)
        }
        catch (e: RuntimeException) {
            Log.e(LOG_TAG, "Error storing user credentials", e)
        }
    }

    /**
     * Retrieves user credentials from DataStore.
     */
    fun retrieveCredentials(): String {
        try {
            val encryptedCredentials: String? = SysanorLibDataStore.getCredentials(context)
            // No stored value, or a null decryption result, also falls through to "{}".
            if (encryptedCredentials != null) {
                val decrypted: String? = KeyStoreHelper.decrypt(KEYSTORE_ALIAS, encryptedCredentials)
                if (decrypted != null) {
                    return decrypted
                }
            }
        }
        catch (e: RuntimeException) {
            Log.e(LOG_TAG, "Error retrieving user credentials", e)
        }

        // return empty JSON object string if we failed to get cached credentials
        return "{}"
    }

    fun removeCredentials() {
        // Only the stored value is removed. The keystore key under KEYSTORE_ALIAS stays.
        SysanorLibDataStore.removeCredentials(context)
    }

    companion object {
        private const val KEYSTORE_ALIAS = "SysanorKeyStore"
        private const val LOG_TAG = "UserCredentialHelper"
    }
}
