package com.soltanix.rocasms

import android.content.Context
import android.widget.TextView
import androidx.work.WorkInfo
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.parser.MobileMoneyParser
import com.soltanix.rocasms.worker.TransactionSyncScheduler
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayRelayTest {
    private val key = "relay-key"
    private lateinit var gateway: Process
    private val gatewayOutput = File.createTempFile("gateway", ".out").apply { deleteOnExit() }
    private val settings get() = AppHost.context.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE)
    private val database get() = TransactionDatabase.getInstance(AppHost.context)

    @Before
    fun setUp() {
        AppHost.start()
        gateway = AppHost.startGateway(key, gatewayOutput)
        val now = System.currentTimeMillis()
        for ((sender, body) in listOf(
            "MTN MoMo" to "Paiement 15 000 F de KOFFI Jean (22997123456) le 18/12/2026. ID: 8123456789. Message: CMD2041",
            "MOOV MONEY" to "Vous avez reçu 5.000 FCFA de ADJOVI Marc 22995001122 le 18/12/2026. Réf: MV240019."
        )) {
            // The !! turns a body the parser rejects into a setup failure rather than a missing
            // row.
            database.insertIfAbsent(MobileMoneyParser.parse(sender, body, now)!!)
        }
    }

    @After
    fun tearDown() {
        gateway.destroy()
        AppHost.stop()
    }

    /**
     * Finished runs stay listed under the unique work name, so the new run is the one whose id was
     * absent before scheduling. single fails if there is none or more than one.
     */
    private fun runSync(): WorkInfo {
        val earlier = AppHost.syncWork().map { it.id }
        TransactionSyncScheduler.schedule(AppHost.context)
        return AppHost.awaitSync().single { it.id !in earlier }
    }

    /** The stand-in prints a line when it listens, then one JSON line a payment it accepts. */
    private fun recordedPayments() = gatewayOutput.readLines().drop(1).map { JSONObject(it) }

    @Test
    fun relaysTransactionsAndBringsBackTheirBusinessStatus() {
        GatewayConfig.saveGatewaySecret(AppHost.context, key)

        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)

        val payments = recordedPayments()
        assertEquals(listOf("MTN MoMo", "MOOV MONEY"), payments.map { it.getString("sender") })
        assertTrue(payments[0].getString("message").contains("ID: 8123456789"))
        assertTrue(payments.all { it.getString("deviceId") == GatewayConfig.getDeviceId(AppHost.context) })
        val rows = database.getRecentTransactions()
        assertEquals(listOf("SENT", "SENT"), rows.map { it.status })
        assertEquals(listOf("SUCCESS", "SUCCESS"), rows.map { it.businessStatus })
        // The broadcast count is taken after the first run. A second run with nothing left to send
        // must add no change broadcast.
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        val changes = broadcasts.count { it.action == TransactionEvents.ACTION_TRANSACTION_CHANGED }
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(changes, broadcasts.count { it.action == TransactionEvents.ACTION_TRANSACTION_CHANGED })

        // The transactions screen labels rows by business status, so two SUCCESS rows should show
        // TRAITÉ twice.
        val screen = Robolectric.buildActivity(SmsActivity::class.java).setup().get()
        val labels = mutableListOf<String>()
        fun collect(view: android.view.View) {
            if (view is TextView) labels += view.text.toString()
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(screen.findViewById(R.id.smsTransactionsContainer))
        assertEquals(2, labels.count { it == "TRAITÉ" })
    }

    @Test
    fun aWrongSecretCountsAnAttemptAndAsksForNoRetry() {
        GatewayConfig.saveGatewaySecret(AppHost.context, "wrong-key")

        val run = runSync()

        // A refused secret still ends the run as SUCCEEDED with no retry. Each row stays PENDING
        // with one attempt counted.
        assertEquals(WorkInfo.State.SUCCEEDED, run.state)
        val rows = database.getRecentTransactions()
        assertEquals(listOf("PENDING", "PENDING"), rows.map { it.status })
        assertEquals(listOf(1, 1), rows.map { it.attemptCount })
        assertEquals(listOf("PENDING", "PENDING"), rows.map { it.businessStatus })
    }

    @Test
    fun aGatewayThatIsDownCountsAnAttemptAndAsksForARetry() {
        GatewayConfig.saveGatewaySecret(AppHost.context, key)
        // waitFor makes sure the port is closed before the run tries to connect.
        gateway.destroy()
        gateway.waitFor()

        val run = runSync()

        // ENQUEUED with one attempt means the worker asked for a retry and is waiting out the
        // backoff; awaitSync stops waiting at that point.
        assertEquals(WorkInfo.State.ENQUEUED, run.state)
        assertEquals(1, run.runAttemptCount)
        assertEquals(listOf(1, 1), database.getRecentTransactions().map { it.attemptCount })
    }

    @Test
    fun aDisabledGatewaySendsNothing() {
        GatewayConfig.saveGatewaySecret(AppHost.context, key)
        // Written straight to the settings file. With the flag off, a run sends nothing and counts
        // no attempt.
        settings.edit().putBoolean("roca_gateway_enabled", false).commit()

        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)

        assertEquals(emptyList<JSONObject>(), recordedPayments())
        val rows = database.getRecentTransactions()
        assertEquals(listOf("PENDING", "PENDING"), rows.map { it.status })
        assertEquals(listOf(0, 0), rows.map { it.attemptCount })
    }
}
