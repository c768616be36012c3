/*
 * Stores mobile-money transactions parsed from SMS in a single SQLite table and returns them for
 * delivery, status tracking and daily dashboards. A transaction is stored once through
 * insertIfAbsent, with both its delivery status and its business status set to PENDING. getPending
 * then returns the oldest undelivered rows, incrementAttempt counts each try, and markSent takes a
 * row out of that queue. updateBusinessStatus moves the separate business status among PENDING,
 * SUCCESS and ERROR, and the stats queries total rows by that business status for the current
 * local day. Callers reach it through the getInstance singleton, which shares one helper and its
 * connections among them.
 */
package com.soltanix.rocasms.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.soltanix.rocasms.model.MobileMoneyTransaction
import java.util.Calendar

/**
 * Opens the helper on the application context, so the process-wide instance does not hold on to
 * the caller's Activity or Service. The null cursor factory keeps the default cursors.
 */
class TransactionDatabase(
    context: Context
) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    /**
     * Runs only when no database file exists yet and builds the current schema in one step, so a
     * fresh install never goes through onUpgrade. Any column added here must also get a matching
     * branch in onUpgrade, and the reverse.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // transaction_id is the primary key, which is what lets insertIfAbsent detect duplicates.
        // status and business_status are two separate lifecycles that both start at PENDING.
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                transaction_id TEXT PRIMARY KEY NOT NULL,
                sender TEXT NOT NULL,
                network TEXT NOT NULL,
                amount INTEGER NOT NULL,
                customer_name TEXT,
                customer_phone TEXT,
                payment_reference TEXT,
                sms_timestamp INTEGER NOT NULL,
                raw_sms TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'PENDING',
                business_status TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // Indexes status because getPending filters on status = 'PENDING' each time it is called.
        // The time-window queries filter on sms_timestamp, which has no index here.
        db.execSQL(
            """
            CREATE INDEX idx_transactions_status
            ON $TABLE(status)
            """.trimIndent()
        )
    }

    /**
     * Applies one ALTER per version step, each guarded by the old version. A device on version 1
     * runs both branches in order, and one on version 2 runs only the second.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, so rows
        // already stored get the placeholder sender value.
        if (oldVersion < 2) {
            db.execSQL(
                """
                    ALTER TABLE $TABLE
                    ADD COLUMN sender TEXT NOT NULL DEFAULT 'INCONNU'
                """.trimIndent()
            )
        }
        // Rows already stored start with business_status PENDING, so they count as pending in the
        // stats queries until updateBusinessStatus is called for them.
        if (oldVersion < 3) {
            db.execSQL("""
                ALTER TABLE $TABLE
                ADD COLUMN business_status TEXT NOT NULL DEFAULT 'PENDING'
            """.trimIndent())
        }
    }

    /**
     * Returns true only when a new row was written. A second call with an already stored
     * transaction_id returns false and leaves the stored row untouched, including its statuses,
     * attempt count and timestamps.
     */
    fun insertIfAbsent(
        transaction: MobileMoneyTransaction
    ): Boolean {

        val now =
            System.currentTimeMillis()

        val values = ContentValues().apply {
            put(
                "transaction_id",
                transaction.transactionId
            )
            put(
                "sender",
                transaction.sender
            )
            put(
                "network",
                transaction.network
            )
            put(
                "amount",
                transaction.amount
            )
            put(
                "customer_name",
                transaction.customerName
            )
            put(
                "customer_phone",
                transaction.customerPhone
            )
            put(
                "payment_reference",
                transaction.paymentReference
            )
            put(
                "sms_timestamp",
                transaction.smsTimestamp
            )
            put(
                "raw_sms",
                transaction.rawSms
            )
            // Both statuses are set to PENDING here whatever the model holds, so every newly
            // inserted row enters the getPending queue.
            put(
                "status",
                "PENDING"
            )
            put(
                "business_status",
                "PENDING"
            )
            put(
                "attempt_count",
                0
            )
            // created_at and updated_at share one clock reading, so a new row has them equal until
            // a later update moves updated_at.
            put(
                "created_at",
                now
            )
            put(
                "updated_at",
                now
            )
        }

        // With CONFLICT_IGNORE, SQLite skips the row on a primary key clash and the call returns
        // -1 instead of throwing.
        val rowId =
            writableDatabase.insertWithOnConflict(
                TABLE,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )

        return rowId != -1L
    }

    /**
     * Rewrites the SMS time of an existing row. It returns false without touching the database for
     * a blank id or a timestamp of zero or below, and also returns false when no row has that id.
     */
    fun updateSmsTimestamp(
        transactionId: String,
        smsTimestamp: Long
    ): Boolean {
        if (
            transactionId.isBlank() ||
            smsTimestamp <= 0L
        ) {
            return false
        }

        val values =
            ContentValues().apply {
                put(
                    "sms_timestamp",
                    smsTimestamp
                )
                put(
                    "updated_at",
                    System.currentTimeMillis()
                )
            }

        // Changing sms_timestamp can move a row into or out of today's stats and the 24-hour
        // lists, because those filter on sms_timestamp and not on created_at.
        val updatedRows =
            writableDatabase.update(
                TABLE,
                values,
                "transaction_id = ?",
                arrayOf(transactionId)
            )

        return updatedRows > 0
    }

    /**
     * Supplies the delivery queue: rows whose status is still PENDING, oldest created_at first, at
     * most limit rows. The filter uses status, not business_status, so a row leaves this list only
     * through markSent. limit becomes the LIMIT text, so 0 gives an empty list and a negative
     * value removes the cap in SQLite.
     */
    fun getPending(limit: Int = 50): List<PendingTransaction> {
        return readableDatabase.query(
            TABLE,
            null,
            "status = ?",
            arrayOf("PENDING"),
            null,
            null,
            "created_at ASC",
            limit.toString()
        ).use { cursor ->
            buildList {
                // Columns are looked up by name, so the mapping does not depend on column order,
                // which differs between a fresh install and an upgraded one. getColumnIndexOrThrow
                // throws IllegalArgumentException if a column is absent.
                while (cursor.moveToNext()) {
                    add(
                        PendingTransaction(
                            transactionId =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("transaction_id")
                                ),
                            sender =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("sender")
                                ),
                            network =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("network")
                                ),
                            amount =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow("amount")
                                ),
                            customerName =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("customer_name")
                                ),
                            customerPhone =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("customer_phone")
                                ),
                            paymentReference =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("payment_reference")
                                ),
                            smsTimestamp =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow("sms_timestamp")
                                ),
                            rawSms =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("raw_sms")
                                ),
                            status =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("status")
                                ),
                            businessStatus =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow("business_status")
                                ),
                            attemptCount =
                                cursor.getInt(
                                    cursor.getColumnIndexOrThrow("attempt_count")
                                ),
                            createdAt =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow("created_at")
                                ),
                            updatedAt =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow("updated_at")
                                )
                        )
                    )
                }
            }
        }
    }

    /**
     * Sets status to SENT, which takes the row out of getPending and leaves business_status as it
     * was. An unknown id updates nothing, and the caller is not told.
     */
    fun markSent(transactionId: String) {
        val values = ContentValues().apply {
            put(
                "status",
                "SENT"
            )
            put(
                "updated_at",
                System.currentTimeMillis()
            )
        }

        writableDatabase.update(
            TABLE,
            values,
            "transaction_id = ?",
            arrayOf(transactionId)
        )
    }

    /**
     * Returns false for any value other than the three accepted ones, and also when no row has the
     * id.
     */
    fun updateBusinessStatus(
        transactionId: String,
        businessStatus: String
    ): Boolean {
        // Normalizing first means " success " is stored as SUCCESS, matching the exact literals
        // the stats queries compare against.
        val normalizedStatus =
            businessStatus
                .trim()
                .uppercase()

        if (normalizedStatus !in setOf("PENDING", "SUCCESS", "ERROR")) {
            return false
        }

        val values = ContentValues().apply {
            put(
                "business_status",
                normalizedStatus
            )
            put(
                "updated_at",
                System.currentTimeMillis()
            )
        }

        val updatedRows =
            writableDatabase.update(
                TABLE,
                values,
                "transaction_id = ?",
                arrayOf(transactionId)
            )

        return updatedRows > 0
    }

    /**
     * Increments inside one SQL statement instead of reading the count and writing it back, so two
     * calls for the same row both land: a count of 2 becomes 4, not 3. An unknown id changes
     * nothing.
     */
    fun incrementAttempt(transactionId: String) {
        writableDatabase.execSQL(
            """
            UPDATE $TABLE
            SET attempt_count = attempt_count + 1,
                updated_at = ?
            WHERE transaction_id = ?
            """.trimIndent(),
            arrayOf(
                System.currentTimeMillis(),
                transactionId
            )
        )
    }

    /**
     * Counts today's transactions by business status. Today starts at local midnight in the
     * device's default time zone and is judged by sms_timestamp, not by when the row was stored.
     * "sent" counts rows with business status SUCCESS, not rows whose status is SENT. Example:
     * three rows stamped today with SUCCESS, SUCCESS and ERROR, plus one from yesterday, give
     * total 3, sent 2, pending 0, errors 1.
     */
    fun getDashboardStats(): DashboardStats {
        // Calendar.getInstance() starts from the current moment, and clearing hour, minute, second
        // and millisecond leaves this morning's midnight. A call at 14:30 uses 00:00 of the same
        // date.
        val startOfDay =
            Calendar.getInstance().apply {
                set(
                    Calendar.HOUR_OF_DAY,
                    0
                )
                set(
                    Calendar.MINUTE,
                    0
                )
                set(
                    Calendar.SECOND,
                    0
                )
                set(
                    Calendar.MILLISECOND,
                    0
                )
            }.timeInMillis

        // The midnight value is bound as text, but sms_timestamp has INTEGER affinity, so SQLite
        // converts the numeric text and compares numerically. Without GROUP BY the aggregate
        // always yields one row; on an empty day COUNT is 0 and each SUM is NULL.
        val cursor = readableDatabase.rawQuery(
            """
    SELECT
        COUNT(*) AS total,
        SUM(
            CASE
                WHEN business_status = 'SUCCESS'
                THEN 1
                ELSE 0
            END
        ) AS sent,
        SUM(
            CASE
                WHEN business_status = 'PENDING'
                THEN 1
                ELSE 0
            END
        ) AS pending,
        SUM(
            CASE
                WHEN business_status = 'ERROR'
                THEN 1
                ELSE 0
            END
        ) AS errors
    FROM $TABLE
    WHERE sms_timestamp >= ?
    """.trimIndent(),
            arrayOf(startOfDay.toString())
        )

        cursor.use {
            if (it.moveToFirst()) {
                return DashboardStats(
                    total =
                        it.getInt(
                            it.getColumnIndexOrThrow("total")
                        ),
                    sent =
                        it.getInt(
                            it.getColumnIndexOrThrow("sent")
                        ),
                    pending =
                        it.getInt(
                            it.getColumnIndexOrThrow("pending")
                        ),
                    errors =
                        it.getInt(
                            it.getColumnIndexOrThrow("errors")
                        )
                )
            }
        }

        // Reached only if the cursor has no first row.
        return DashboardStats(
            total = 0,
            sent = 0,
            pending = 0,
            errors = 0
        )
    }

    /**
     * Totals today's amounts from local midnight, by business status and by network, plus a row
     * count per network. Networks are compared after UPPER, so any casing of a network literal
     * matches. A network outside the three literals counts only in total_amount and the status
     * amounts. Example: 5000 with SUCCESS on the first network and 2000 with ERROR on an unlisted
     * one give total 7000, success 5000, error 2000, pending 0, first-network amount 5000 and
     * first-network count 1.
     */
    fun getDailyFinancialStats(): DailyFinancialStats {
        val startOfDay =
            Calendar.getInstance().apply {
                set(
                    Calendar.HOUR_OF_DAY,
                    0
                )
                set(
                    Calendar.MINUTE,
                    0
                )
                set(
                    Calendar.SECOND,
                    0
                )
                set(
                    Calendar.MILLISECOND,
                    0
                )
            }.timeInMillis

        // Each amount sum is wrapped in COALESCE, so an empty day returns 0 rather than NULL. The
        // three count columns are bare SUMs and are NULL on an empty day.
        val query = """
SELECT
    COALESCE(SUM(amount), 0) AS total_amount,

    COALESCE(
        SUM(
            CASE
                WHEN business_status = 'SUCCESS'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS success_amount,

    COALESCE(
        SUM(
            CASE
                WHEN business_status = 'PENDING'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS pending_amount,

    COALESCE(
        SUM(
            CASE
                WHEN business_status = 'ERROR'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS error_amount,

    COALESCE(
        SUM(
            CASE
                WHEN UPPER(network) = 'MTN'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS mtn_amount,

    SUM(
        CASE
            WHEN UPPER(network) = 'MTN'
            THEN 1
            ELSE 0
        END
    ) AS mtn_count,

    COALESCE(
        SUM(
            CASE
                WHEN UPPER(network) = 'MOOV'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS moov_amount,

    SUM(
        CASE
            WHEN UPPER(network) = 'MOOV'
            THEN 1
            ELSE 0
        END
    ) AS moov_count,

    COALESCE(
        SUM(
            CASE
                WHEN UPPER(network) = 'CELTIIS'
                THEN amount
                ELSE 0
            END
        ),
        0
    ) AS celtiis_amount,

    SUM(
        CASE
            WHEN UPPER(network) = 'CELTIIS'
            THEN 1
            ELSE 0
        END
    ) AS celtiis_count

FROM $TABLE

WHERE sms_timestamp >= ?
""".trimIndent()

        // Amounts are read with getLong because sums of the amount column can go beyond the Int
        // range; the per-network counts are read as Int.
        readableDatabase.rawQuery(
            query,
            arrayOf(startOfDay.toString())
        ).use { cursor ->

            if (cursor.moveToFirst()) {
                return DailyFinancialStats(
                    totalAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("total_amount")
                        ),

                    successAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("success_amount")
                        ),

                    pendingAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("pending_amount")
                        ),

                    errorAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("error_amount")
                        ),

                    mtnAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("mtn_amount")
                        ),

                    mtnCount =
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow("mtn_count")
                        ),

                    moovAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("moov_amount")
                        ),

                    moovCount =
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow("moov_count")
                        ),

                    celtiisAmount =
                        cursor.getLong(
                            cursor.getColumnIndexOrThrow("celtiis_amount")
                        ),

                    celtiisCount =
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow("celtiis_count")
                        )
                )
            }
        }

        return DailyFinancialStats(
            totalAmount = 0,
            successAmount = 0,
            pendingAmount = 0,
            errorAmount = 0,
            mtnAmount = 0,
            mtnCount = 0,
            moovAmount = 0,
            moovCount = 0,
            celtiisAmount = 0,
            celtiisCount = 0
        )
    }

    /**
     * Lists the ids of rows whose SMS time falls within maxAgeMillis before now, newest first and
     * whatever their status, capped at limit. The default is a sliding 24-hour window, unlike the
     * midnight cut of the stats: at 10:00 an SMS stamped 23:00 the previous day appears here but
     * is outside today's stats.
     */
    fun getBusinessStatusTransactionIds(
        maxAgeMillis: Long =
            86_400_000L,
        limit: Int = 100
    ): List<String> {
        // A maxAgeMillis of zero or below puts the cutoff at now or later, so only rows stamped at
        // that moment or afterwards match.
        val cutoffTimestamp =
            System.currentTimeMillis() -
                    maxAgeMillis

        return readableDatabase.query(
            TABLE,
            arrayOf("transaction_id"),
            "sms_timestamp >= ?",
            arrayOf(
                cutoffTimestamp.toString()
            ),
            null,
            null,
            "sms_timestamp DESC",
            limit.toString()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                "transaction_id"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns full rows for the same sliding window, newest SMS first, in the PendingTransaction
     * shape that getPending uses, though these rows may have any status.
     */
    fun getRecentTransactions(
        limit: Int = 100
    ): List<PendingTransaction> {
        // Last 24 hours
        val cutoffTimestamp =
            System.currentTimeMillis() -
                    86_400_000L

        return readableDatabase.query(
            TABLE,
            null,
            "sms_timestamp >= ?",
            arrayOf(
                cutoffTimestamp.toString()
            ),
            null,
            null,
            "sms_timestamp DESC",
            limit.toString()
        ).use { cursor ->

            buildList {
                while (cursor.moveToNext()) {

                    // This mapping mirrors the one in getPending, so a column added to the schema
                    // must be added to both.
                    add(
                        PendingTransaction(

                            transactionId =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "transaction_id"
                                    )
                                ),

                            sender =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "sender"
                                    )
                                ),

                            network =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "network"
                                    )
                                ),

                            amount =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                        "amount"
                                    )
                                ),

                            customerName =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "customer_name"
                                    )
                                ),

                            customerPhone =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "customer_phone"
                                    )
                                ),

                            paymentReference =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "payment_reference"
                                    )
                                ),

                            smsTimestamp =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                        "sms_timestamp"
                                    )
                                ),

                            rawSms =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "raw_sms"
                                    )
                                ),

                            status =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "status"
                                    )
                                ),

                            businessStatus =
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        "business_status"
                                    )
                                ),

                            attemptCount =
                                cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                        "attempt_count"
                                    )
                                ),

                            createdAt =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                        "created_at"
                                    )
                                ),

                            updatedAt =
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                        "updated_at"
                                    )
                                )
                        )
                    )
                }
            }
        }
    }

    companion object {
        private const val DATABASE_NAME = "roca_sms.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open. A schema change therefore needs a new oldVersion branch there and the new
         * column in onCreate.
         */
        private const val DATABASE_VERSION = 3
        private const val TABLE = "transactions"

        @Volatile
        private var instance: TransactionDatabase? = null

        /**
         * The outer check skips the lock once an instance exists, and the inner check stops two
         * threads that both saw null from building two helpers. Only the first caller's context is
         * used, and later contexts are ignored.
         */
        fun getInstance(
            context: Context
        ): TransactionDatabase {
            return instance ?: synchronized(this) {
                instance ?: TransactionDatabase(context).also {
                    instance = it
                }
            }
        }
    }
}
