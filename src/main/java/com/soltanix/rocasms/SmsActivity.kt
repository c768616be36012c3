/*
 * Shows a searchable, filterable list of recent transactions loaded from TransactionDatabase, and
 * builds each transaction card in code. refreshTransactions loads up to 100 rows into
 * allTransactions. renderTransactions filters that cached list by activeFilter and the search
 * text, then rebuilds one card per match with createTransactionCard. Tapping a card opens a
 * details dialog, and tapping the ID or the copy action puts the ID on the clipboard. While the
 * screen is resumed, a non-exported receiver for TransactionEvents.ACTION_TRANSACTION_CHANGED
 * reloads the list, and onCreate must bind every view before the first refresh because rendering
 * reads them.
 */
package com.soltanix.rocasms

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.soltanix.rocasms.data.PendingTransaction
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsActivity : AppCompatActivity() {

    /**
     * Created in onCreate; it is lateinit, so a refresh that ran before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: TransactionDatabase

    private lateinit var searchInput: EditText
    private lateinit var resultCount: TextView
    private lateinit var emptyText: TextView
    private lateinit var transactionsContainer: LinearLayout

    /**
     * Each chip is tied to a filter key twice, in the onCreate click listeners and in
     * refreshFilterStyles, and those keys must match the strings tested in renderTransactions.
     */
    private lateinit var filterAll: Button
    private lateinit var filterMtn: Button
    private lateinit var filterMoov: Button
    private lateinit var filterCeltiis: Button
    private lateinit var filterPending: Button
    private lateinit var filterSuccess: Button

    /**
     * Snapshot of the last database load. Filtering and search run only on this in-memory list, so
     * typing or switching chips never queries the database.
     */
    private var allTransactions: List<PendingTransaction> = emptyList()
    /**
     * Holds one of ALL, MTN, MOOV, CELTIIS, PENDING or SUCCESS. Any other value falls to the else
     * branch of the filter and shows every row.
     */
    private var activeFilter = "ALL"
    /**
     * Lets register and unregister be called repeatedly without registering the receiver twice or
     * unregistering it when it is not registered.
     */
    private var receiverRegistered = false

    /**
     * A receiver registered without a handler runs on the main thread, so it can reload and redraw
     * the views directly. The action check ignores any other intent.
     */
    private val transactionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == TransactionEvents.ACTION_TRANSACTION_CHANGED) {
                refreshTransactions()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms)

        database = TransactionDatabase(this)

        searchInput = findViewById(R.id.smsSearchInput)
        resultCount = findViewById(R.id.smsResultCount)
        emptyText = findViewById(R.id.smsEmptyText)
        transactionsContainer = findViewById(R.id.smsTransactionsContainer)
        filterAll = findViewById(R.id.smsFilterAll)
        filterMtn = findViewById(R.id.smsFilterMtn)
        filterMoov = findViewById(R.id.smsFilterMoov)
        filterCeltiis = findViewById(R.id.smsFilterCeltiis)
        filterPending = findViewById(R.id.smsFilterPending)
        filterSuccess = findViewById(R.id.smsFilterSuccess)

        // The back control only finishes the activity; no state is saved.
        findViewById<View>(R.id.smsBackButton).setOnClickListener { finish() }

        filterAll.setOnClickListener { setFilter("ALL") }
        filterMtn.setOnClickListener { setFilter("MTN") }
        filterMoov.setOnClickListener { setFilter("MOOV") }
        filterCeltiis.setOnClickListener { setFilter("CELTIIS") }
        filterPending.setOnClickListener { setFilter("PENDING") }
        filterSuccess.setOnClickListener { setFilter("SUCCESS") }

        // Only afterTextChanged acts. Each edit re-filters the cached list and rebuilds the cards
        // without a database read.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(text: Editable?) {
                renderTransactions()
            }
        })

        // onResume also calls refreshTransactions, so on a fresh launch the list is loaded once
        // here and again right after in onResume.
        refreshTransactions()
    }

    override fun onResume() {
        super.onResume()
        // Registering before loading means a change broadcast that arrives after registration
        // triggers another reload. The reload itself picks up changes made while the receiver was
        // off during the pause.
        registerTransactionReceiver()
        refreshTransactions()
    }

    override fun onPause() {
        // The receiver is removed while paused, so changes made in that time appear only through
        // the reload in onResume.
        unregisterTransactionReceiver()
        super.onPause()
    }

    /**
     * Changing the chip only restyles the chips and re-renders the cached list; no data is
     * reloaded.
     */
    private fun setFilter(filter: String) {
        activeFilter = filter
        refreshFilterStyles()
        renderTransactions()
    }

    private fun refreshTransactions() {
        // Keeps the order returned by getRecentTransactions, and filtering preserves that order on
        // screen.
        allTransactions = database.getRecentTransactions(100)
        refreshFilterStyles()
        renderTransactions()
    }

    private fun renderTransactions() {
        // Normalises the query by trimming it and lowercasing it with Locale.ROOT, so matching
        // does not depend on the device locale. Null text becomes an empty string, which matches
        // every row.
        val query = searchInput.text?.toString()
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()

        // Network and status chips share this single value, so a network filter and a status
        // filter can never apply together. Network matching uses contains, so any network name
        // holding "MTN" counts as MTN. Status chips read the status as the card labels it, so a
        // blank or unknown status counts as pending.
        val filtered = allTransactions.filter { transaction ->
            val networkMatch = when (activeFilter) {
                "MTN" -> transaction.network.contains("MTN", ignoreCase = true)
                "MOOV" -> transaction.network.contains("MOOV", ignoreCase = true)
                "CELTIIS" -> transaction.network.contains("CELTIIS", ignoreCase = true)
                "PENDING" -> transaction.businessStatus.trim().uppercase(Locale.ROOT) !in setOf("SUCCESS", "ERROR")
                "SUCCESS" -> transaction.businessStatus.trim().equals("SUCCESS", ignoreCase = true)
                else -> true
            }

            // Case-insensitive substring search over ID, name, phone and sender. A null name or
            // phone becomes an empty string. For example, the input " AB12 " becomes "ab12" and
            // matches the ID "XAB123".
            val searchMatch =
                query.isBlank() ||
                        transaction.transactionId.lowercase(Locale.ROOT).contains(query) ||
                        transaction.customerName.orEmpty().lowercase(Locale.ROOT).contains(query) ||
                        transaction.customerPhone.orEmpty().lowercase(Locale.ROOT).contains(query) ||
                        transaction.sender.lowercase(Locale.ROOT).contains(query)

            // A row is shown only when it passes both the chip filter and the search.
            networkMatch && searchMatch
        }

        // The count shows how many rows passed the filter and search, not how many were loaded.
        resultCount.text = filtered.size.toString()
        // Every render discards all cards and builds them again, so the cost grows with the number
        // of matches, which is at most 100.
        transactionsContainer.removeAllViews()

        // With no matches, the empty message is shown and the container stays empty.
        if (filtered.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            return
        }

        emptyText.visibility = View.GONE

        filtered.forEach { transaction ->
            transactionsContainer.addView(createTransactionCard(transaction))
        }
    }

    /**
     * Pairs each chip with its key. Only the chip whose key equals activeFilter gets the selected
     * style, and every other chip gets the normal style.
     */
    private fun refreshFilterStyles() {
        val filters = listOf(
            filterAll to "ALL",
            filterMtn to "MTN",
            filterMoov to "MOOV",
            filterCeltiis to "CELTIIS",
            filterPending to "PENDING",
            filterSuccess to "SUCCESS"
        )

        filters.forEach { (button, value) ->
            val active = activeFilter == value

            button.setBackgroundResource(
                if (active) R.drawable.bg_roca_filter_selected
                else R.drawable.bg_roca_filter
            )

            button.setTextColor(
                if (active) Color.WHITE else Color.parseColor("#8EA5BF")
            )
        }
    }

    /**
     * Builds a vertical card with five parts: a network and time row, an ID and status row, a
     * customer and amount row, a copy action row, and a divider. Zero-width children with weight 1
     * take the space left beside the right-aligned text.
     */
    private fun createTransactionCard(transaction: PendingTransaction): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), dp(12), dp(2), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isClickable = true
            isFocusable = true

            addView(
                LinearLayout(this@SmsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    addView(TextView(this@SmsActivity).apply {
                        // Shows the full stored network name in upper case, not a shortened form.
                        text = transaction.network.uppercase(Locale.ROOT)
                        textSize = 10f
                        setTextColor(Color.parseColor("#8299B5"))
                        setTypeface(typeface, Typeface.BOLD)
                        letterSpacing = 0.08f
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    })

                    addView(TextView(this@SmsActivity).apply {
                        // Shows only the hour and minute, so two transactions from different days
                        // can show the same time.
                        text = formatTime(transaction.smsTimestamp)
                        textSize = 10f
                        setTextColor(Color.parseColor("#8299B5"))
                        gravity = Gravity.END
                    })
                }
            )

            addView(
                LinearLayout(this@SmsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(5)
                    }

                    addView(TextView(this@SmsActivity).apply {
                        text = transaction.transactionId
                        textSize = 16f
                        setTextColor(Color.WHITE)
                        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                        maxLines = 1
                        // Ellipsizing in the middle keeps the start and end of a long ID readable
                        // on one line.
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )

                        // This view has its own click listener, so a tap on the ID copies it and
                        // does not open the details dialog.
                        isClickable = true
                        isFocusable = true
                        contentDescription = "Copier l'identifiant ${transaction.transactionId}"
                        setPadding(0, dp(3), dp(10), dp(3))

                        setOnClickListener {
                            copyTransactionId(transaction.transactionId)
                        }
                    })

                    // The status is normalised once and drives both the label and its colour.
                    // Anything other than SUCCESS or ERROR, including blank, shows as waiting,
                    // which matches the PENDING chip.
                    val businessStatus = transaction.businessStatus.trim().uppercase(Locale.ROOT)

                    addView(TextView(this@SmsActivity).apply {
                        text = when (businessStatus) {
                            "SUCCESS" -> "TRAITÉ"
                            "ERROR" -> "ERREUR"
                            else -> "EN ATTENTE"
                        }

                        setTextColor(
                            when (businessStatus) {
                                "SUCCESS" -> Color.parseColor("#20D9FF")
                                "ERROR" -> Color.parseColor("#FF5C73")
                                else -> Color.parseColor("#F3C969")
                            }
                        )

                        textSize = 9f
                        setTypeface(typeface, Typeface.BOLD)
                        letterSpacing = 0.04f
                        gravity = Gravity.END
                    })
                }
            )

            addView(
                LinearLayout(this@SmsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(3)
                    }

                    addView(TextView(this@SmsActivity).apply {
                        // A null, empty or whitespace-only name is shown as "Client non
                        // identifié".
                        text = transaction.customerName?.trim()
                            .orEmpty()
                            .ifBlank { "Client non identifié" }
                        textSize = 11f
                        setTextColor(Color.parseColor("#A9B8C8"))
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    })

                    addView(TextView(this@SmsActivity).apply {
                        // Uses French integer grouping, so an amount of 1500 shows as "1 500 F
                        // CFA" with a non-breaking space as the separator.
                        text = "${formatAmount(transaction.amount)} F CFA"
                        textSize = 12f
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, Typeface.BOLD)
                        gravity = Gravity.END
                    })
                }
            )

            addView(
                LinearLayout(this@SmsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(5)
                    }

                    // Weight 1 on the spacer pushes the copy action to the right edge of the row.
                    val spacer = View(this@SmsActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            dp(1),
                            1f
                        )
                    }

                    val copyAction = TextView(this@SmsActivity).apply {
                        text = "COPIER L'ID"
                        textSize = 9f
                        setTextColor(Color.parseColor("#20D9FF"))
                        setTypeface(typeface, Typeface.BOLD)
                        setPadding(dp(10), dp(4), 0, dp(4))
                        isClickable = true
                        isFocusable = true

                        setOnClickListener {
                            copyTransactionId(transaction.transactionId)
                        }
                    }

                    addView(spacer)
                    addView(copyAction)
                }
            )

            // A 1dp line, 10dp below the content, separates this card from the next one.
            addView(
                View(this@SmsActivity).apply {
                    setBackgroundColor(Color.parseColor("#16283A"))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(1)
                    ).apply {
                        topMargin = dp(10)
                    }
                }
            )

            // Taps outside the ID and the copy action reach the card and open the details dialog.
            setOnClickListener {
                showTransactionDetails(transaction)
            }
        }
    }

    private fun showTransactionDetails(transaction: PendingTransaction) {
        val businessStatusText = when (transaction.businessStatus.trim().uppercase(Locale.ROOT)) {
            "SUCCESS" -> "Traité"
            "ERROR" -> "Erreur"
            else -> "En attente"
        }

        // Only SENT and PENDING are translated. Any other technical status is shown exactly as
        // stored, without trimming.
        val technicalStatusText = when (transaction.status.trim().uppercase(Locale.ROOT)) {
            "SENT" -> "Transmis au serveur"
            "PENDING" -> "En attente d'envoi"
            else -> transaction.status
        }

        val message = buildString {
            append("Réseau : ${transaction.network}\n")
            append("Montant : ${formatAmount(transaction.amount)} F\n")
            append("ID transaction : ${transaction.transactionId}\n")
            // Only null gets the "Non renseigné" text here. An empty or blank name prints as it
            // is, unlike the card, which replaces blank names.
            append("Client : ${transaction.customerName ?: "Non renseigné"}\n")
            append("Téléphone : ${transaction.customerPhone ?: "Non renseigné"}\n")
            append("Heure : ${formatTime(transaction.smsTimestamp)}\n")
            append("État métier : $businessStatusText\n")
            append("État technique : $technicalStatusText\n")
            append("Tentatives d'envoi : ${transaction.attemptCount}\n\n")
            // The raw SMS comes last, after a blank line, so long message text follows all the
            // parsed fields.
            append("SMS original :\n${transaction.rawSms}")
        }

        // Pressing either button dismisses the dialog; the positive button also copies the ID
        // first.
        AlertDialog.Builder(this)
            .setTitle("Détails de la transaction")
            .setMessage(message)
            .setPositiveButton("Copier l'ID") { _, _ ->
                copyTransactionId(transaction.transactionId)
            }
            .setNegativeButton("Fermer", null)
            .show()
    }

    /**
     * Replaces the current primary clip with the plain-text ID, labelled "ID transaction", and
     * confirms with a short toast.
     */
    private fun copyTransactionId(transactionId: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText("ID transaction", transactionId)
        )

        Toast.makeText(this, "ID copié", Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks run in order and the first match wins, so a name containing both MTN and MOOV maps to
     * MTN. Unmatched names are returned upper-cased.
     */
    private fun shortNetworkName(network: String): String {
        return when {
            network.contains("MTN", true) -> "MTN"
            network.contains("MOOV", true) -> "MOOV"
            network.contains("CELTIIS", true) -> "CELTIIS"
            else -> network.uppercase(Locale.ROOT)
        }
    }

    /**
     * Any network that matches neither MTN nor MOOV, including an unknown one, gets the CELTIIS
     * background.
     */
    private fun networkBackground(network: String): Int {
        return when {
            network.contains("MTN", true) -> R.drawable.bg_network_mtn
            network.contains("MOOV", true) -> R.drawable.bg_network_moov
            else -> R.drawable.bg_network_celtiis
        }
    }

    /**
     * Uses the same order and fallback as networkBackground: anything that is neither MTN nor MOOV
     * gets the last colour.
     */
    private fun networkColor(network: String): Int {
        return when {
            network.contains("MTN", true) -> Color.parseColor("#FFE066")
            network.contains("MOOV", true) -> Color.parseColor("#5EB9FF")
            else -> Color.parseColor("#74F2B0")
        }
    }

    /**
     * Formats the Long with French digit grouping and no fraction part.
     */
    private fun formatAmount(amount: Long): String {
        return NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount)
    }

    /**
     * Creates a new formatter on each call. It reads the timestamp as milliseconds since the epoch
     * and formats it in the device's default time zone as a 24-hour time.
     */
    private fun formatTime(timestamp: Long): String {
        return SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(timestamp))
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 5dp at density 2.75 is 13.75,
     * which becomes 13 pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun registerTransactionReceiver() {
        if (receiverRegistered) return

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(
            this,
            transactionReceiver,
            IntentFilter(TransactionEvents.ACTION_TRANSACTION_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        receiverRegistered = true
    }

    private fun unregisterTransactionReceiver() {
        if (!receiverRegistered) return

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is swallowed, and the flag below is cleared in either
            // case.
            unregisterReceiver(transactionReceiver)
        } catch (_: IllegalArgumentException) {
        }

        receiverRegistered = false
    }
}
