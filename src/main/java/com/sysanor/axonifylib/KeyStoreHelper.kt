/*
 * Keeps an AES-256 key in the Android keystore under each alias and uses it in GCM mode to turn
 * text into Base64 strings and back. createKeys must run for an alias before encrypt or decrypt,
 * because key() throws when the alias holds no key. encrypt writes the IV that the cipher chose in
 * front of the cipher text. decrypt reads the first IV_LENGTH bytes back as that IV. Keystore and
 * I/O failures inside either call are rethrown as IllegalStateException by unchecked.
 */
package com.sysanor.axonifylib

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts text with an AES key kept in the Android keystore. Failures reach the
 * caller as RuntimeExceptions.
 */
internal object KeyStoreHelper {
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val KEY_SIZE_BITS = 256
    /**
     * The IV sits in front of the cipher text, so this count is also the offset where the cipher
     * text starts in decrypt's decoded array.
     */
    private const val IV_LENGTH = 12
    /**
     * On decrypt this must match the tag length used when the text was encrypted, or doFinal fails
     * its tag check.
     */
    private const val TAG_LENGTH_BITS = 128

    /**
     * Makes the key under [alias] once. Throws where the device has no keystore that can hold it.
     */
    @JvmStatic
    fun createKeys(context: Context, alias: String) {
        // KeyGenParameterSpec and keystore-backed AES keys exist only from API 23 (M) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw UnsupportedOperationException("Keystore AES keys need Android 6")
        }
        // An existing key is kept, so text already encrypted under the alias stays readable and a
        // second call changes nothing.
        if (keyStore().containsAlias(alias)) return
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .build()
        )
        // The generated key is stored under the alias; it is not held here, because key() looks it
        // up again on each use.
        generator.generateKey()
    }

    /**
     * @return the IV and the cipher text, in Base64.
     */
    @JvmStatic
    fun encrypt(alias: String, plainText: String): String = unchecked {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(alias))
        // For example, a 5-byte plain text gives 12 IV bytes, then 5 cipher bytes plus a 16-byte
        // tag, so 33 bytes are Base64-encoded.
        val encrypted = cipher.iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    @JvmStatic
    fun decrypt(alias: String, cipherText: String): String? = unchecked {
        val encrypted = Base64.decode(cipherText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(alias), GCMParameterSpec(TAG_LENGTH_BITS, encrypted, 0, IV_LENGTH))
        String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.size - IV_LENGTH), Charsets.UTF_8)
    }

    /**
     * load(null) must run before the Android keystore can be read; a new instance is made on each
     * call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    private fun key(alias: String): SecretKey =
        keyStore().getKey(alias, null) as? SecretKey ?: throw IllegalStateException("No key under $alias")

    /**
     * Being inline, the block's value is returned directly, and its checked crypto and I/O
     * exceptions leave as IllegalStateException with the cause kept.
     */
    private inline fun <T> unchecked(block: () -> T): T = try {
        block()
    } catch (e: GeneralSecurityException) {
        throw IllegalStateException(e)
    } catch (e: IOException) {
        throw IllegalStateException(e)
    }
}
