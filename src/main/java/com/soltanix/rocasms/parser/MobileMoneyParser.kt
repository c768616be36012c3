/*
 * Routes an SMS to the MTN, Moov or Celtiis parser, first by sender and, when no operator name
 * appears there, by keywords in the body. The sender is trimmed and upper-cased before matching,
 * so "mtn" and "MTN" route alike. The checks run in order, so a sender containing both MTN and
 * MOOV goes to the MTN parser.
 */
package com.soltanix.rocasms.parser

import com.soltanix.rocasms.model.MobileMoneyTransaction

object MobileMoneyParser {
    fun parse(sender: String, body: String, timestamp: Long): MobileMoneyTransaction? {
        val normalizedSender = sender.trim().uppercase()
        return when {
            normalizedSender.contains("MTN") -> MtnSmsParser.parse(sender, body, timestamp)
            normalizedSender.contains("MOOV") -> MoovSmsParser.parse(sender, body, timestamp)
            // Both the double-i and single-i spellings route to the Celtiis parser.
            normalizedSender.contains("CELTIIS") || normalizedSender.contains("CELTIS") -> CeltiisSmsParser.parse(sender, body, timestamp)
            else -> parseByContent(sender, body, timestamp)
        }
    }

    /**
     * Keywords only pick a parser; if that parser returns null, no other parser is tried.
     */
    private fun parseByContent(sender: String, body: String, timestamp: Long): MobileMoneyTransaction? =
        when {
            body.contains("Paiement", ignoreCase = true) && body.contains("ID:", ignoreCase = true) ->
                MtnSmsParser.parse(sender, body, timestamp)
            body.contains("Vous avez reçu", ignoreCase = true) && body.contains("Réf:", ignoreCase = true) ->
                MoovSmsParser.parse(sender, body, timestamp)
            // && binds tighter than ||, so this reads as transfert with REF: or depot with REF:.
            body.contains("transfert", ignoreCase = true) && body.contains("REF:", ignoreCase = true) ||
                body.contains("depot", ignoreCase = true) && body.contains("REF:", ignoreCase = true) ->
                CeltiisSmsParser.parse(sender, body, timestamp)
            else -> null
        }
}
