package com.soltanix.rocasms.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object TransactionSyncScheduler {
    private const val WORK_NAME = "roca_transaction_sync"

    /**
     * APPEND_OR_REPLACE queues the new run behind one that is queued or running, so a transaction
     * stored while a run sends is sent by the next; a retry uses WorkManager's default backoff.
     */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<TransactionSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
