/*
 * Encrypts the gateway secret with AES-GCM under a 256-bit key held in the Android key store, and
 * writes only the Base64 ciphertext and IV to private preferences. save creates the key on first
 * use, encrypts, and writes both strings in one edit. get needs both strings and the key, and
 * returns null if any of them is missing. clear removes the two strings but leaves the key, so the
 * next save reuses it.
 */
package com.soltanix.rocasms.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The gateway secret is kept encrypted: the AES key stays in the Android key store and only the
 * ciphertext and its IV are written to the app's private preferences.
 */
object SecureGatewaySecret {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "roca_gateway_secret_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val PREFS = "roca_sms_settings"
    private const val SECRET = "roca_gateway_secret"
    private const val SECRET_IV = "roca_gateway_secret_iv"

    fun save(context: Context, secret: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider picks a fresh one for each save. It is read back from
        // cipher.iv and stored beside the ciphertext, and get cannot decrypt without it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
        prefs(context).edit()
            .putString(SECRET, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(SECRET_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun get(context: Context): String? {
        val prefs = prefs(context)
        val encrypted = prefs.getString(SECRET, null) ?: return null
        val iv = prefs.getString(SECRET_IV, null) ?: return null
        val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A 128-bit tag is the GCM default used when encrypting. doFinal checks the tag, so
        // altered ciphertext or a mismatched IV throws instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(SECRET).remove(SECRET_IV).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A new instance is made and loaded on each call; load(null) must run before the key store can
     * be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    private fun getOrCreateKey(): SecretKey {
        (keyStore().getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Reached only when no AES key exists under the alias. The generated key is created inside
        // the key store and is used from there by its alias.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
