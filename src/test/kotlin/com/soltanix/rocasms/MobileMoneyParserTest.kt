/*
 * Checks MobileMoneyParser on one sample body per sender format. Each body is parsed under its
 * named sender and again under a plain phone number, so the network must also be found from the
 * text alone. Each sample builds the whole expected transaction with the given sender and the
 * fixed time, and compares it field by field through equality. A bundle notice that names an
 * amount must give null.
 */
package com.soltanix.rocasms

import com.soltanix.rocasms.model.MobileMoneyTransaction
import com.soltanix.rocasms.parser.MobileMoneyParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MobileMoneyParserTest {
    /**
     * Fixed receive time, passed to parse and expected back unchanged.
     */
    private val time = 1_766_000_000_000L

    private fun expected(sender: String, body: String, network: String, amount: Long, name: String,
                         phone: String, id: String, reference: String?) =
        MobileMoneyTransaction(sender, network, amount, name, phone, id, reference, time, body)

    private val samples = listOf(
        "MTN MoMo" to { s: String ->
            val body = "Paiement 15 000 F de KOFFI Jean (22997123456) le 18/12/2026 08:15:02. " +
                "ID: 8123456789. Message: CMD2041"
            // The trailing "Message:" text becomes the seventh field; the date and time in the
            // body are not used, since the time passed in is kept.
            expected(s, body, "MTN", 15_000, "KOFFI Jean", "22997123456", "8123456789", "CMD2041")
        },
        "MOOV MONEY" to { s: String ->
            val body = "Vous avez reçu 5.000 FCFA de ADJOVI Marc 22995001122 le 18/12/2026 09:10. " +
                "Réf: MV240019. Solde: 80.000 FCFA."
            // "5.000" uses a dot as thousands separator and is read as 5000. The balance after the
            // reference is not taken, and with no message or reason the seventh field is null.
            expected(s, body, "MOOV", 5_000, "ADJOVI Marc", "22995001122", "MV240019", null)
        },
        "Celtiis" to { s: String ->
            val body = "Transfert de 10 000 F recu, retrait de HOUNKPE Paul 22990112233 possible. " +
                "Raison: Loyer. REF: CT77881"
            expected(s, body, "CELTIIS", 10_000, "HOUNKPE Paul", "22990112233", "CT77881", "Loyer")
        },
        "CELTIIS CASH" to { s: String ->
            val body = "Vous avez recu un depot de 2 500 F de 22991234567 AGBO Rita ce 18/12/2026 a 10:05. " +
                "REF: CM55012. Solde: 12 500 F"
            // This form puts the phone before the name, the reverse of the first Celtiis sample,
            // and both map to CELTIIS.
            expected(s, body, "CELTIIS", 2_500, "AGBO Rita", "22991234567", "CM55012", null)
        },
    )

    @Test
    fun parsesEachKindBySenderAndByContent() {
        for ((sender, make) in samples) {
            // The sender string is expected back exactly as given, whether it is a name or a
            // number.
            for (from in listOf(sender, "+22990000000")) {
                val want = make(from)
                assertEquals(want, MobileMoneyParser.parse(from, want.rawSms, time))
            }
        }
    }

    @Test
    fun givesNullForAnSmsThatIsNoPayment() {
        val body = "Votre forfait internet de 1 000 F expire demain."
        assertNull(MobileMoneyParser.parse("MTN", body, time))
        assertNull(MobileMoneyParser.parse("+22990000000", body, time))
    }
}
