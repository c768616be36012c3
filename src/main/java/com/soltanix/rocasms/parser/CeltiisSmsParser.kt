/*
 * Turns a Celtiis mobile money SMS body into a MobileMoneyTransaction, or returns null when the
 * body fits neither known layout. parse first requires a REF identifier. It then tries the
 * transfer layout, with the amount after "transfert de" and the name and phone after "retrait de".
 * If that fails, it falls back to the deposit layout, whose name and phone sit between the amount
 * and a date. Only the transfer layout fills the payment reference, taken from "Raison".
 */
package com.soltanix.rocasms.parser

import com.soltanix.rocasms.model.MobileMoneyTransaction

object CeltiisSmsParser {
    private val transferAmountRegex = Regex("""transfert\s+de\s+([\d\s.,]+)\s*F""", RegexOption.IGNORE_CASE)
    /**
     * The lazy name group stops at the first whitespace followed by an 8 to 15 digit number, so a
     * name containing such a number is cut there.
     */
    private val transferIdentityRegex = Regex("""retrait\s+de\s+(.+?)\s+(\+?\d{8,15})\b""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val merchantAmountRegex = Regex("""depot\s+de\s+([\d\s.,]+)\s*F""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the phone and group 2 the name, the reverse of the transfer regex; the date after
     * "ce" marks where the name ends.
     */
    private val merchantIdentityRegex = Regex("""depot\s+de\s+[\d\s.,]+\s*F\s+de\s+(\+?\d{8,15})\s+(.+?)\s+ce\s+\d{1,2}/\d{1,2}/\d{2,4}\b""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val transactionRegex = Regex("""\bREF\s*:\s*([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)
    /**
     * Captures only up to the first colon, whitespace or dot, so a multi-word reason keeps just
     * its first word.
     */
    private val reasonRegex = Regex("""Raison\s*:\s*([^:\s.]+)""", RegexOption.IGNORE_CASE)

    fun parse(sender: String, body: String, timestamp: Long): MobileMoneyTransaction? {
        // Without a REF identifier neither layout is tried.
        val transactionId = transactionRegex.find(body)?.groupValues?.get(1)?.trim() ?: return null
        val transferAmount = transferAmountRegex.find(body)
        val transferIdentity = transferIdentityRegex.find(body)
        // Both transfer matches are needed; if only one is found, control falls through to the
        // deposit layout.
        if (transferAmount != null && transferIdentity != null) {
            // An unparseable transfer amount returns null at once, without trying the deposit
            // layout.
            val amount = parseAmount(transferAmount.groupValues[1]) ?: return null
            val name = transferIdentity.groupValues[1].replace(Regex("""\s+"""), " ").trim()
            val phone = transferIdentity.groupValues[2].trim()
            return MobileMoneyTransaction(
                sender = sender,
                network = "CELTIIS",
                amount = amount,
                customerName = name,
                customerPhone = phone,
                transactionId = transactionId,
                paymentReference = reasonRegex.find(body)?.groupValues?.get(1)?.trim(),
                smsTimestamp = timestamp,
                rawSms = body,
            )
        }
        val merchantAmount = merchantAmountRegex.find(body) ?: return null
        val merchantIdentity = merchantIdentityRegex.find(body) ?: return null
        // An amount such as "1.500,75" becomes 1500.75, and toLong truncates it to 1500.
        val amount = parseAmount(merchantAmount.groupValues[1]) ?: return null
        return MobileMoneyTransaction(
            sender = sender,
            network = "CELTIIS",
            amount = amount,
            customerName = merchantIdentity.groupValues[2].replace(Regex("""\s+"""), " ").trim(),
            customerPhone = merchantIdentity.groupValues[1].trim(),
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
