/*
 * Extracts the amount, name and phone from a Moov "Vous avez reçu ... FCFA de ..." message, plus
 * the Réf identifier, and builds a transaction with no payment reference. A missing main match, a
 * missing reference or an unparseable amount each yields null.
 */
package com.soltanix.rocasms.parser

import com.soltanix.rocasms.model.MobileMoneyTransaction

object MoovSmsParser {
    /**
     * Accepts "recu" or "reçu"; the lazy name ends at the first whitespace followed by an 8 to 15
     * digit number.
     */
    private val mainRegex = Regex(
        """Vous\s+avez\s+re(?:c|ç)u\s+([\d\s.,]+)\s*FCFA\s+de\s+(.+?)\s+(\+?\d{8,15})\b""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    private val transactionRegex = Regex(
        """R(?:e|é)f\s*:\s*([A-Za-z0-9_-]+)""",
        RegexOption.IGNORE_CASE
    )

    fun parse(sender: String, body: String, timestamp: Long): MobileMoneyTransaction? {
        val mainMatch = mainRegex.find(body) ?: return null
        val transactionId = transactionRegex.find(body)?.groupValues?.get(1) ?: return null

        // The ?: return null inside the argument list leaves parse before any object is built when
        // the amount cannot be parsed.
        return MobileMoneyTransaction(
            sender = sender,
            network = "MOOV",
            amount = parseAmount(mainMatch.groupValues[1]) ?: return null,
            customerName = mainMatch.groupValues[2].replace(Regex("""\s+"""), " ").trim(),
            customerPhone = mainMatch.groupValues[3].trim(),
            transactionId = transactionId,
            paymentReference = null,
            smsTimestamp = timestamp,
            rawSms = body,
        )
    }

    // Dots are treated as thousands separators and commas as the decimal mark.
    private fun parseAmount(value: String): Long? =
        value.replace(" ", "").replace(".", "").replace(",", ".").toBigDecimalOrNull()?.toLong()
}
