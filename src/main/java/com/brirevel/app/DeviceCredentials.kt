/*
 * Keeps a device token and an optional binding string AES-GCM encrypted in private
 * SharedPreferences, under a key held in the Android Keystore. save writes both values as one
 * encrypted JSON record, and read and binding each decrypt it and extract a single field.
 */
package com.brirevel.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class DeviceCredentials(context: Context) {
    private val prefs = context.getSharedPreferences("device_credentials", Context.MODE_PRIVATE)

    /**
     * Reuses the Keystore key stored under the alias, or generates it on first use. GCM with no
     * padding must match the cipher string used in save and decrypt.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("expiry_device_token", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("expiry_device_token", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /** Stores the token together with its binding, encrypted; an empty token clears everything. */
    fun save(token: String, binding: String = "") {
        if (token.isEmpty()) {
            prefs.edit().clear().commit()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val secret = JSONObject()
            .put("token", token)
            .put("binding", binding)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(secret)
        // Each fresh cipher gets a new IV from the Keystore, so the IV is stored next to the
        // ciphertext for decrypt.
        val committed = prefs.edit()
            .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
        // commit writes synchronously and returns false on failure, so a lost write throws
        // IllegalStateException.
        check(committed)
    }

    /**
     * Missing ciphertext, undecodable Base64 or a failed 128-bit tag check all yield an empty
     * string.
     */
    private fun decrypt(): String = runCatching {
        val encoded = prefs.getString("ciphertext", null) ?: return ""
        val iv = Base64.decode(prefs.getString("iv", "") ?: "", Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), Charsets.UTF_8)
    }.getOrDefault("")

    fun read(): String {
        val secret = decrypt()
        // Plaintext that does not start with { is returned unchanged. A JSON record yields its
        // token field, or an empty string if that field is absent.
        if (!secret.startsWith("{")) return secret
        return runCatching { JSONObject(secret).getString("token") }.getOrDefault("")
    }

    /**
     * Empty or non-JSON plaintext makes JSONObject throw, which leaves binding empty.
     */
    fun binding(): String =
        runCatching { JSONObject(decrypt()).getString("binding") }.getOrDefault("")
}
