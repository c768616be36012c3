/*
 * A WorkManager coroutine worker that runs on the IO dispatcher and uploads pending stored
 * transactions to the SMS gateway, then refreshes their business statuses. It first checks the
 * gateway-enabled setting. It then sends up to a batch of pending rows, marking each one sent or
 * counting a failed attempt. Finally it pulls statuses and writes only the ones that changed.
 * Listeners are notified after each confirmed send and once after any status changes.
 */
package com.soltanix.rocasms.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.network.SmsGatewayClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TransactionSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing setting counts as enabled; a disabled gateway returns success, so WorkManager
        // schedules no retry.
        if (!applicationContext.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE)
                .getBoolean("roca_gateway_enabled", true)
        ) {
            return@withContext Result.success()
        }

        val store = TransactionDatabase.getInstance(applicationContext)
        // Process at most 50 pending transactions per run
        val pending = store.getPending(50)
        if (pending.isEmpty()) {
            Log.d("ROCA_SMS", "Synchronisation : aucune transaction en attente.")
            // Statuses are still refreshed when nothing is waiting to be sent.
            syncBusinessStatuses(store)
            return@withContext Result.success()
        }

        Log.i("ROCA_SMS", "Synchronisation : ${pending.size} transaction(s) en attente.")
        var shouldRetry = false
        for (transaction in pending) {
            // If the worker is stopped mid-batch it asks for a retry; rows already marked sent
            // stay marked.
            if (isStopped) return@withContext Result.retry()
            val result = SmsGatewayClient.send(applicationContext, transaction)
            if (result.acknowledged) {
                store.markSent(transaction.transactionId)
                TransactionEvents.notifyChanged(applicationContext)
                Log.i("ROCA_SMS", "Synchronisation confirmée.")
            } else if (result.retryable) {
                // A retryable failure counts an attempt and makes the whole run end with retry,
                // even if other rows succeeded.
                store.incrementAttempt(transaction.transactionId)
                shouldRetry = true
                Log.w("ROCA_SMS", "Synchronisation temporairement indisponible.")
            } else {
                // A permanent failure counts an attempt but does not by itself trigger a retry.
                store.incrementAttempt(transaction.transactionId)
                Log.e("ROCA_SMS", "Synchronisation non effectuée.")
            }
        }
        syncBusinessStatuses(store)
        if (shouldRetry) Result.retry() else Result.success()
    }

    /**
     * Asks the gateway for the business status of the last 24 hours' transactions. A failed
     * request changes no row.
     */
    private fun syncBusinessStatuses(store: TransactionDatabase) {
        val result = SmsGatewayClient.fetchBusinessStatuses(
            applicationContext,
            store.getBusinessStatusTransactionIds()
        )
        if (!result.successful) {
            Log.w("ROCA_SMS", "Statuts metier indisponibles.")
            return
        }
        // Stored statuses are looked up by id so unchanged rows are not rewritten.
        val stored = store.getRecentTransactions().associate { it.transactionId to it.businessStatus }
        var changed = false
        for (status in result.statuses) {
            // An id missing from the recent rows maps to null, so a non-null state always triggers
            // an update attempt.
            if (stored[status.transactionId] != status.state &&
                store.updateBusinessStatus(status.transactionId, status.state)
            ) {
                changed = true
            }
        }
        if (changed) TransactionEvents.notifyChanged(applicationContext)
    }
}
