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
     * KEEP leaves a sync that is already queued in place, so SMS arriving meanwhile do not pile up
     * runs; a retry uses WorkManager's default backoff.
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
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
