/*
 * Exercises TransactionDatabase directly: schema upgrades from older installs, duplicate inserts,
 * the pending queue, status and timestamp updates, and the time windows behind the day figures and
 * recent lists. The transaction helper builds rows stamped with the current time unless a test
 * picks one. Rows are read back through getRecentTransactions, which covers only the last 24
 * hours, so any row a test reads must be that recent.
 */
package com.soltanix.rocasms

import android.database.sqlite.SQLiteDatabase
import com.soltanix.rocasms.data.DailyFinancialStats
import com.soltanix.rocasms.data.DashboardStats
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.model.MobileMoneyTransaction
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionDatabaseTest {
    private val hour = 3_600_000L
    /**
     * lazy defers getInstance until a test body runs, after Robolectric has set up the application
     * context.
     */
    private val database by lazy { TransactionDatabase.getInstance(AppHost.context) }

    @After fun tearDown() = AppHost.stop()

    private fun transaction(id: String, network: String = "MTN", amount: Long = 100, time: Long = System.currentTimeMillis()) =
        MobileMoneyTransaction("MTN MoMo", network, amount, "KOFFI Jean", "22997123456", id, null, time, "SMS $id")

    private fun row(id: String) = database.getRecentTransactions().single { it.transactionId == id }

    /**
     * Local midnight in the default time zone, the lower bound of today's figures.
     */
    private fun startOfToday() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun upgradesAnOlderInstallAndKeepsItsRows() {
        val columns = "transaction_id TEXT PRIMARY KEY NOT NULL, network TEXT NOT NULL, amount INTEGER NOT NULL, " +
            "customer_name TEXT, customer_phone TEXT, payment_reference TEXT, sms_timestamp INTEGER NOT NULL, " +
            "raw_sms TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING', attempt_count INTEGER NOT NULL DEFAULT 0, " +
            "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL"
        // Builds each older schema by hand: version 1 has no sender column, and version 2 has one
        // defaulting to 'MTN MoMo'. Deleting the file first keeps the two rounds apart.
        for ((version, extra) in listOf(1 to "", 2 to ", sender TEXT NOT NULL DEFAULT 'MTN MoMo'")) {
            val file = AppHost.context.getDatabasePath("roca_sms.db").apply { parentFile!!.mkdirs(); delete() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
                old.execSQL("CREATE TABLE transactions ($columns$extra)")
                old.execSQL(
                    "INSERT INTO transactions (transaction_id, network, amount, sms_timestamp, raw_sms, status, created_at, updated_at) " +
                        "VALUES (?, 'MTN', 500, ?, 'SMS', 'SENT', 1, 1)",
                    arrayOf("OLD$version", System.currentTimeMillis())
                )
                // Setting the version makes the next open run the upgrade from that version.
                old.version = version
            }

            // A new instance, rather than getInstance, opens the hand-made file and upgrades it;
            // use closes it afterwards.
            val upgraded = TransactionDatabase(AppHost.context).use { it.getRecentTransactions().single() }

            assertEquals("OLD$version", upgraded.transactionId)
            // The version 1 row gets sender INCONNU from the upgrade and the version 2 row keeps
            // its default. Both gain business status PENDING while their send status stays SENT.
            assertEquals(if (version == 1) "INCONNU" else "MTN MoMo", upgraded.sender)
            assertEquals("PENDING", upgraded.businessStatus)
            assertEquals("SENT", upgraded.status)
        }
    }

    @Test
    fun insertsOnceAndADuplicateKeepsTheFirstRowsProgress() {
        assertTrue(database.insertIfAbsent(transaction("A")))
        assertEquals(listOf("PENDING", "PENDING", "0"), row("A").let { listOf(it.status, it.businessStatus, "${it.attemptCount}") })
        database.markSent("A")
        database.updateBusinessStatus("A", "SUCCESS")
        database.incrementAttempt("A")

        // Same id with amount 999: the insert returns false, and the first row keeps amount 100,
        // SENT, SUCCESS and one attempt.
        assertFalse(database.insertIfAbsent(transaction("A", amount = 999)))

        val kept = row("A")
        assertEquals(listOf("SENT", "SUCCESS", "1", "100"), listOf(kept.status, kept.businessStatus, "${kept.attemptCount}", "${kept.amount}"))
    }

    @Test
    fun pendingIsOldestFirstWithinTheLimitAndUpdatesTouchOneRow() {
        for (id in listOf("A", "B", "C", "D")) {
            database.insertIfAbsent(transaction(id))
            // Distinct timestamps make the oldest-first order certain.
            Thread.sleep(5)
        }
        database.markSent("B")
        database.incrementAttempt("C")
        database.incrementAttempt("C")

        // B is sent, so the queue is A, C, D; C's two attempts do not remove it. A limit of 2 cuts
        // the queue after C, and reading it changes no attempt count.
        assertEquals(listOf("A", "C"), database.getPending(2).map { it.transactionId })
        assertEquals(listOf("A", "C", "D"), database.getPending().map { it.transactionId })
        assertEquals(listOf(0, 0, 2, 0), listOf("A", "B", "C", "D").map { row(it).attemptCount })
        assertEquals(listOf("PENDING", "SENT", "PENDING"), listOf("A", "B", "C").map { row(it).status })
    }

    @Test
    fun businessStatusAcceptsOnlyTheThreeStatesOfAKnownRow() {
        database.insertIfAbsent(transaction("A"))

        // Input is trimmed and case-folded. REFUNDED and unknown ids return false and leave the
        // stored SUCCESS.
        assertTrue(database.updateBusinessStatus("A", " success "))
        assertEquals("SUCCESS", row("A").businessStatus)
        assertFalse(database.updateBusinessStatus("A", "REFUNDED"))
        assertFalse(database.updateBusinessStatus("UNKNOWN", "ERROR"))
        assertEquals("SUCCESS", row("A").businessStatus)
    }

    @Test
    fun smsTimestampUpdatesRejectBadInputAndUnknownIds() {
        val time = System.currentTimeMillis() - hour
        database.insertIfAbsent(transaction("A", time = time))

        // Blank ids, zero or negative times and unknown ids are all refused; the stored time
        // changes only on the valid call.
        assertFalse(database.updateSmsTimestamp(" ", time + 1))
        assertFalse(database.updateSmsTimestamp("A", 0))
        assertFalse(database.updateSmsTimestamp("A", -5))
        assertFalse(database.updateSmsTimestamp("UNKNOWN", time + 1))
        assertEquals(time, row("A").smsTimestamp)

        assertTrue(database.updateSmsTimestamp("A", time + 60_000))
        assertEquals(time + 60_000, row("A").smsTimestamp)
    }

    @Test
    fun dayFiguresCountFromLocalMidnight() {
        assertEquals(DashboardStats(0, 0, 0, 0), database.getDashboardStats())
        assertEquals(DailyFinancialStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0), database.getDailyFinancialStats())

        val midnight = startOfToday()
        // YESTERDAY sits one hour before midnight and is left out, while MTN at exactly midnight
        // counts, so the bound is inclusive.
        database.insertIfAbsent(transaction("YESTERDAY", "CELTIIS", 9_000, midnight - hour))
        database.insertIfAbsent(transaction("MTN", "MTN", 500, midnight))
        database.insertIfAbsent(transaction("MOOV", "Moov", 200, midnight + 1))
        database.updateBusinessStatus("MTN", "SUCCESS")
        database.updateBusinessStatus("MOOV", "ERROR")

        assertEquals(DashboardStats(total = 2, sent = 1, pending = 0, errors = 1), database.getDashboardStats())
        // 700 is today's 500 + 200, and the 9,000 adds nothing. The dashboard's sent and error
        // counts follow the business states, SUCCESS for MTN and ERROR for Moov, so no pending row
        // is left even though both send statuses are still PENDING.
        assertEquals(DailyFinancialStats(700, 500, 0, 200, 500, 1, 200, 1, 0, 0), database.getDailyFinancialStats())
    }

    @Test
    fun recentListsCoverTheLast24HoursNewestFirstWithinTheLimit() {
        val now = System.currentTimeMillis()
        for ((id, age) in listOf("TWO" to 2 * hour, "OLD" to 25 * hour, "ONE" to hour, "THREE" to 3 * hour)) {
            database.insertIfAbsent(transaction(id, time = now - age))
        }

        // OLD, at 25 hours, falls outside the window; the rest come newest first, and a limit
        // keeps the newest.
        assertEquals(listOf("ONE", "TWO", "THREE"), database.getRecentTransactions().map { it.transactionId })
        assertEquals(listOf("ONE", "TWO"), database.getRecentTransactions(2).map { it.transactionId })
        assertEquals(listOf("ONE", "TWO", "THREE"), database.getBusinessStatusTransactionIds())
        assertEquals(listOf("ONE"), database.getBusinessStatusTransactionIds(limit = 1))
    }
}
