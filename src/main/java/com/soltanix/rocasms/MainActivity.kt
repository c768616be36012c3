/*
 * Shows today's transaction counts and amounts from TransactionDatabase, and lets the user set or
 * clear the gateway secret, open SmsActivity or queue a sync. refreshDashboard does all the
 * display work: it reads the status stats, the financial stats and the configured flag, then
 * rewrites every figure, the status line and the gateway button label. It runs on each resume,
 * after a sync is queued, after the secret is saved or cleared, and from the receiver. onCreate
 * must set database before any of these refreshes, and onResume always follows onCreate, so that
 * holds.
 */
package com.soltanix.rocasms

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.worker.TransactionSyncScheduler
import java.text.NumberFormat
import java.util.Locale

/**
 * Today's counts and amounts, the gateway secret, and the ways to the transactions screen and to a
 * sync. Reloads when a change broadcast arrives while resumed.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var database: TransactionDatabase

    /**
     * The filter already limits the receiver to the changed action, so this check only guards
     * against some other intent reaching it; any other action causes no reload.
     */
    private val transactionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == TransactionEvents.ACTION_TRANSACTION_CHANGED) {
                refreshDashboard()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Assigned before the listeners can fire and before onResume runs, since refreshDashboard
        // reads it.
        database = TransactionDatabase.getInstance(applicationContext)

        findViewById<Button>(R.id.gatewayButton).setOnClickListener { showGatewayDialog() }
        findViewById<Button>(R.id.smsButton).setOnClickListener {
            startActivity(Intent(this, SmsActivity::class.java))
        }
        findViewById<Button>(R.id.refreshButton).setOnClickListener {
            // Queues a run and reloads at once, so this reload shows the figures as they were
            // before the run. The run's result shows only through a change broadcast while
            // resumed, or through the next onResume.
            TransactionSyncScheduler.schedule(this)
            refreshDashboard()
        }

        // SmsReceiver receives nothing until the user grants this.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The screen is built the same whether or not the user grants it. Request code 1 is
            // not read anywhere in this class.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECEIVE_SMS), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED lets only this app's broadcasts in. Registering here and
        // unregistering in onPause keeps exactly one registration per resumed period.
        ContextCompat.registerReceiver(
            this,
            transactionReceiver,
            IntentFilter(TransactionEvents.ACTION_TRANSACTION_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Catches changes made while the receiver was off, such as a sync that finished while the
        // screen was paused.
        refreshDashboard()
    }

    override fun onPause() {
        // Unregisters before super so no reload runs on a paused screen. Android throws if a
        // receiver that is not registered is unregistered, and the onResume/onPause pairing avoids
        // that.
        unregisterReceiver(transactionReceiver)
        super.onPause()
    }

    private fun refreshDashboard() {
        val stats = database.getDashboardStats()
        // Example: two rows stored today, one with business status SUCCESS, give total 2, sent 1,
        // pending 1 and errors 0, as MainActivityTest checks.
        setFigure(R.id.statTotal, "Transactions du jour : ${stats.total}")
        setFigure(R.id.statSent, "Traitées : ${stats.sent}")
        setFigure(R.id.statPending, "En attente : ${stats.pending}")
        setFigure(R.id.statErrors, "Erreurs : ${stats.errors}")

        val financial = database.getDailyFinancialStats()
        setFigure(R.id.financialTotalAmount, "Montant total : ${formatAmount(financial.totalAmount)} F CFA")
        setFigure(R.id.financialSuccessAmount, "Traité : ${formatAmount(financial.successAmount)} F CFA")
        setFigure(R.id.financialPendingAmount, "En attente : ${formatAmount(financial.pendingAmount)} F CFA")
        setFigure(R.id.financialErrorAmount, "Erreur : ${formatAmount(financial.errorAmount)} F CFA")
        setFigure(R.id.financialMtnAmount, "MTN : ${formatAmount(financial.mtnAmount)} F CFA")
        setFigure(R.id.financialMtnCount, "MTN : ${financial.mtnCount} transaction(s)")
        setFigure(R.id.financialMoovAmount, "MOOV : ${formatAmount(financial.moovAmount)} F CFA")
        setFigure(R.id.financialMoovCount, "MOOV : ${financial.moovCount} transaction(s)")
        setFigure(R.id.financialCeltiisAmount, "CELTIIS : ${formatAmount(financial.celtiisAmount)} F CFA")
        setFigure(R.id.financialCeltiisCount, "CELTIIS : ${financial.celtiisCount} transaction(s)")

        // Read on each refresh, so the status line, its color and the button label change as soon
        // as the dialog saves or clears the secret.
        val configured = GatewayConfig.isConfigured(this)
        findViewById<TextView>(R.id.gatewayStatusText).apply {
            text = if (configured) "Passerelle configurée" else "Passerelle non configurée"
            setTextColor(Color.parseColor(if (configured) "#20D9FF" else "#F3C969"))
        }
        findViewById<Button>(R.id.gatewayButton).text =
            if (configured) "Supprimer la clé" else "Configurer la passerelle"
    }

    /**
     * Without a saved secret the dialog asks for one; with one it offers to clear it.
     */
    private fun showGatewayDialog() {
        if (GatewayConfig.isConfigured(this)) {
            AlertDialog.Builder(this)
                .setTitle("Clé de la passerelle")
                .setMessage("Supprimer la clé enregistrée ?")
                .setPositiveButton("Supprimer") { _, _ ->
                    GatewayConfig.clearGatewaySecret(this)
                    refreshDashboard()
                }
                .setNegativeButton("Annuler", null)
                .show()
            // Returns so the entry dialog is never stacked on top of the clear dialog.
            return
        }

        val input = EditText(this).apply {
            hint = "Clé secrète"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("Clé de la passerelle")
            .setView(input)
            .setPositiveButton("Enregistrer") { _, _ ->
                val secret = input.text.toString().trim()
                // The input is trimmed first, so an input of spaces only is refused and nothing is
                // saved. The positive button still closes the dialog, so the user must reopen it.
                if (secret.isEmpty()) {
                    Toast.makeText(this, "La clé ne peut pas être vide", Toast.LENGTH_SHORT).show()
                } else {
                    GatewayConfig.saveGatewaySecret(this, secret)
                    refreshDashboard()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun setFigure(id: Int, value: String) {
        findViewById<TextView>(id).text = value
    }

    private fun formatAmount(amount: Long): String {
        // Groups thousands the French way with a no-break space, e.g. 15000 becomes "15 000".
        // Negative amounts keep their minus sign.
        return NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount)
    }
}
