package com.soltanix.rocasms

import android.content.Context
import com.soltanix.rocasms.config.GatewayConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewaySecretTest {
    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    @Test
    fun savesReadsAndClearsTheSecretWithoutStoringItInPlainText() {
        val context = AppHost.context
        assertFalse(GatewayConfig.isConfigured(context))

        GatewayConfig.saveGatewaySecret(context, "cle-secrete-42")
        assertTrue(GatewayConfig.isConfigured(context))
        assertEquals("cle-secrete-42", GatewayConfig.getGatewaySecret(context))
        val stored = context.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE).all
        // Every value in the settings file is scanned as text for the plain secret.
        assertFalse(stored.values.any { it.toString().contains("cle-secrete-42") })

        GatewayConfig.clearGatewaySecret(context)
        assertFalse(GatewayConfig.isConfigured(context))
        assertNull(GatewayConfig.getGatewaySecret(context))
    }
}
