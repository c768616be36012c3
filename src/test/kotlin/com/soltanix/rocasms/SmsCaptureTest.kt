package com.soltanix.rocasms

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.WorkInfo
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.worker.TransactionSyncScheduler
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

    private fun changeBroadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .count { it.action == TransactionEvents.ACTION_TRANSACTION_CHANGED }

    @Test
    fun storesAPaymentSmsOnceNotifiesAndSchedulesOneSync() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS)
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
