package com.soltanix.rocasms

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Telephony
import androidx.work.WorkInfo
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.worker.TransactionSyncScheduler
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** An SMS-DELIVER PDU as the network hands it over: alphanumeric sender, GSM 7-bit text. */
    private fun deliverPdu(from: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x00, 0x04))
        write((from.length * 7 + 3) / 4)
        write(0xD0)
        write(pack7(from))
        // Protocol id, GSM 7-bit, then the centre's time stamp 2026-12-18 08:15:02.
        write(byteArrayOf(0x00, 0x00, 0x62, 0x21, 0x81.toByte(), 0x80.toByte(), 0x51, 0x20, 0x00))
        write(text.length)
        write(pack7(text))
    }.toByteArray()

    private fun pack7(text: String): ByteArray = ByteArrayOutputStream().apply {
        var bits = 0
        var buffer = 0
        for (char in text) {
            buffer = buffer or (char.code shl bits)
            bits += 7
            while (bits >= 8) {
                write(buffer and 0xFF)
                buffer = buffer ushr 8
                bits -= 8
            }
        }
        if (bits > 0) write(buffer)
    }.toByteArray()

    private fun receiveSms(from: String, text: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text)))
            .putExtra("format", "3gpp")
        AppHost.context.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun changeBroadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .count { it.action == TransactionEvents.ACTION_TRANSACTION_CHANGED }

    @Test
    fun storesAPaymentSmsOnceNotifiesAndSchedulesOneSync() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS)
        receiveSms("MTNMoMo", mtnSms)
        receiveSms("MTNMoMo", mtnSms)
        receiveSms("MTNMoMo", "Votre forfait internet expire demain.")

        val rows = TransactionDatabase.getInstance(AppHost.context).getRecentTransactions()
        assertEquals(listOf("8123456789"), rows.map { it.transactionId })
        assertEquals("MTNMoMo", rows[0].sender)
        assertEquals(15_000L, rows[0].amount)
        assertEquals(mtnSms, rows[0].rawSms)
        assertEquals(1, changeBroadcasts())
        assertEquals(1, AppHost.syncWork().size)
    }

    @Test
    fun aSecondScheduleWhileASyncIsQueuedAddsNoRun() {
        val connectivity = AppHost.context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        TransactionSyncScheduler.schedule(AppHost.context)
        TransactionSyncScheduler.schedule(AppHost.context)
        shadowOf(Looper.getMainLooper()).idle()

        val work = AppHost.syncWork()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        assertTrue(work[0].tags.contains("com.soltanix.rocasms.worker.TransactionSyncWorker"))
    }
}
