/*
 * Holds the gateway endpoint and builds a device identifier, and hands storage of the gateway
 * secret to SecureGatewaySecret. isConfigured is true only when a secret can be read back.
 */
package com.soltanix.rocasms.config

import android.content.Context
import android.provider.Settings
import com.soltanix.rocasms.security.SecureGatewaySecret
import java.security.MessageDigest
import java.util.Locale

object GatewayConfig {
    const val API_URL = "https://api.gateway-host.example/api/v1/integrations/sms-gateway/payment"

    // Identifiant technique du telephone, derive de l'ANDROID_ID et du nom de paquet.
    fun getDeviceId(context: Context): String {
        // A null ANDROID_ID becomes empty, so the hash then depends on the package name alone.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val baseValue = "${context.packageName}:$androidId"
        // Only the first 8 digest bytes are kept, which gives 16 upper-case hex characters after
        // the prefix.
        val hashed = MessageDigest.getInstance("SHA-256")
            .digest(baseValue.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString(separator = "") { "%02x".format(it) }
            .uppercase(Locale.ROOT)

        return "ROCA-$hashed"
    }

    fun saveGatewaySecret(context: Context, secret: String) {
        SecureGatewaySecret.save(context, secret)
    }

    fun getGatewaySecret(context: Context): String? {
        return SecureGatewaySecret.get(context)
    }

    fun isConfigured(context: Context): Boolean {
        return getGatewaySecret(context) != null
    }

    fun clearGatewaySecret(context: Context) {
        SecureGatewaySecret.clear(context)
    }
}
