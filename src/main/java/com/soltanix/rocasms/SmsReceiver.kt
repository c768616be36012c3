/*
 * Handles incoming SMS broadcasts by joining the message parts, asking MobileMoneyParser for a
 * transaction and storing it through TransactionDatabase.insertIfAbsent. Only a newly inserted row
 * leads to TransactionEvents.notifyChanged and TransactionSyncScheduler.schedule. A message that
 * is already stored is logged and causes no notification or sync.
 */
package com.soltanix.rocasms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.parser.MobileMoneyParser
import com.soltanix.rocasms.worker.TransactionSyncScheduler

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are dropped before any parsing.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isEmpty()) return

        // The sender is read from the first part only and falls back to a placeholder when it is
        // missing.
        val sender = messages.firstOrNull()?.displayOriginatingAddress ?: "INCONNU"
        // Un SMS long arrive en plusieurs parties : on les recolle dans l'ordre.
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }

        // The device's current time is passed, not the time the SMS was sent.
        val transaction = MobileMoneyParser.parse(
            sender,
            body,
            System.currentTimeMillis()
        )

        if (transaction == null) {
            Log.d("ROCA_SMS", "SMS ignore : aucune transaction Mobile Money reconnue.")
            return
        }

        // A false result means the transaction was already stored, which is how duplicates are
        // skipped.
        val inserted = TransactionDatabase.getInstance(context).insertIfAbsent(transaction)
        if (inserted) {
            TransactionEvents.notifyChanged(context)
            TransactionSyncScheduler.schedule(context)
            Log.i("ROCA_SMS", "Nouvelle transaction ${transaction.network} enregistree localement.")
        } else {
            Log.i("ROCA_SMS", "Transaction deja connue : doublon ignore.")
        }
    }
}
