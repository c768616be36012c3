/*
 * Sends an in-app broadcast telling listeners that transaction data changed.
 */
package com.soltanix.rocasms.events

import android.content.Context
import android.content.Intent

object TransactionEvents {
    const val ACTION_TRANSACTION_CHANGED = "com.soltanix.rocasms.TRANSACTION_CHANGED"

    fun notifyChanged(context: Context) {
        val intent = Intent(ACTION_TRANSACTION_CHANGED)
        // Setting the package limits delivery to this app's own receivers.
        intent.`package` = context.packageName
        context.sendBroadcast(intent)
    }
}
