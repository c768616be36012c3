/*
 * Drives SMS capture end to end under Robolectric: SMS handed to AppHost.receiveSms are parsed,
 * stored in TransactionDatabase, announced by a change broadcast and followed by sync work. The
 * first test checks that a repeated payment and a non-payment message add nothing. The second test
 * freezes a real gateway process so that a second SMS arrives while the first sync run is blocked,
 * then checks that a later run sends it.
 */
package com.soltanix.rocasms

import android.Manifest
import android.os.Looper
import androidx.work.WorkInfo
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsCaptureTest {
    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    private val mtnSms = "Paiement 15000 F de KOFFI Jean (22997123456) le 18/12/2026 08:15:02. " +
        "ID: 8123456789. Message: CMD2041"

    private fun changeBroadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .count { it.action == TransactionEvents.ACTION_TRANSACTION_CHANGED }

    @Test
    fun storesAPaymentSmsOnceNotifiesAndSchedulesOneSync() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // The identical second SMS must add no row and no broadcast, and the internet-plan message
        // is no payment, so each count below stays at one.
        AppHost.receiveSms("MTNMoMo", mtnSms)
        AppHost.receiveSms("MTNMoMo", mtnSms)
        AppHost.receiveSms("MTNMoMo", "Votre forfait internet expire demain.")

        val rows = TransactionDatabase.getInstance(AppHost.context).getRecentTransactions()
        assertEquals(listOf("8123456789"), rows.map { it.transactionId })
        assertEquals("MTNMoMo", rows[0].sender)
        assertEquals(15_000L, rows[0].amount)
        assertEquals(mtnSms, rows[0].rawSms)
        assertEquals(1, changeBroadcasts())
        assertEquals(1, AppHost.syncWork().size)
    }

    @Test
    fun aPaymentSmsStoredWhileASyncSendsIsSentByTheNextRun() {
        val output = File.createTempFile("gateway", ".out").apply { deleteOnExit() }
        val gateway = AppHost.startGateway("capture-key", output)
        // Sends a POSIX signal to the gateway process: STOP freezes it without closing its socket,
        // and CONT lets it go on.
        fun signal(name: String) = ProcessBuilder("kill", "-$name", gateway.pid().toString()).start().waitFor()
        GatewayConfig.saveGatewaySecret(AppHost.context, "capture-key")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS)
        val moovSms = "Vous avez recu 5.000 FCFA de ADJOVI Marc 22995001122. Ref: MV240019."
        try {
            // The held gateway keeps the first run waiting for its answer, after it read its rows.
            signal("STOP")
            AppHost.receiveSms("MTNMoMo", mtnSms)
            // About a second of idling the main looper lets the sync work start and block on the
            // frozen gateway before the next SMS arrives.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(WorkInfo.State.RUNNING, AppHost.syncWork().single().state)
            AppHost.receiveSms("MOOVMONEY", moovSms)
            signal("CONT")

            // Two runs succeed because the SMS stored while the first run waited was not among the
            // rows that run had read, so only a second run sends it.
            assertEquals(2, AppHost.awaitSync().count { it.state == WorkInfo.State.SUCCEEDED })
            val rows = TransactionDatabase.getInstance(AppHost.context).getRecentTransactions()
            assertEquals(listOf("SENT", "SENT"), rows.map { it.status })
            // Past its first line, each output line is a JSON request whose message is a raw SMS;
            // comparing sets ignores the order of the two sends.
            val messages = output.readLines().drop(1).map { JSONObject(it).getString("message") }
            assertEquals(setOf(mtnSms, moovSms), messages.toSet())
        } finally {
            // Unlike SIGTERM, SIGKILL also ends a gateway still held.
            gateway.destroyForcibly()
        }
    }
}
