/*
 * Reads an MTN "Paiement ... F de NAME (PHONE)" message, taking the ID as the transaction
 * identifier and the first word after "Message:" as the payment reference. Null is returned when
 * the main pattern or the ID is absent, or when the amount has no digits.
 */
package com.soltanix.rocasms.parser

import com.soltanix.rocasms.model.MobileMoneyTransaction

object MtnSmsParser {
    /**
     * The phone must sit in parentheses; the name spans up to the opening parenthesis and has its
     * whitespace collapsed later.
     */
    private val mainRegex = Regex(
        """Paiement\s+([\d\s.,]+)\s*F\s+de\s+(.+?)\s*\((\+?\d{8,15})\)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * The \b requires ID to start a word, so "PAID:" does not match.
     */
    private val transactionRegex = Regex(
        """\bID\s*:\s*([A-Za-z0-9_-]+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Keeps only the first non-whitespace token; without "Message:" the reference is null.
     */
    private val messageRegex = Regex(
        """\bMessage\s*:\s*([^\s]+)""",
        RegexOption.IGNORE_CASE
    )

    fun parse(sender: String, body: String, timestamp: Long): MobileMoneyTransaction? {
        val mainMatch = mainRegex.find(body) ?: return null
        val transactionId = transactionRegex.find(body)?.groupValues?.get(1) ?: return null

        return MobileMoneyTransaction(
            sender = sender,
            network = "MTN",
            amount = parseAmount(mainMatch.groupValues[1]) ?: return null,
            customerName = mainMatch.groupValues[2].replace(Regex("""\s+"""), " ").trim(),
            customerPhone = mainMatch.groupValues[3].trim(),
            transactionId = transactionId,
            paymentReference = messageRegex.find(body)?.groupValues?.get(1)?.trim(),
            smsTimestamp = timestamp,
            rawSms = body,
        )
    }

    /**
     * Unlike the other parsers, every non-digit is dropped, so "1.500,75" gives 150075 rather than
     * 1500, while "1 500" gives 1500.
     */
    private fun parseAmount(value: String): Long? =
        value.replace(Regex("""[^\d]"""), "").toLongOrNull()
}
