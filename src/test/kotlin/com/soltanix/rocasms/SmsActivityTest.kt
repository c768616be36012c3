/*
 * Drives SmsActivity through Robolectric on rows stored by the parser, with receive times set back
 * by a chosen age. One test checks the day's list, the filter buttons and their highlight, the
 * search box and the empty state. The other opens a card's details, copies its id, reloads on a
 * change broadcast and leaves with the back button. Cards are read by collecting their TextViews
 * depth-first, and the third text of each card is taken as its transaction id.
 */
package com.soltanix.rocasms

import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.parser.MobileMoneyParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SmsActivityTest {
    private val database get() = TransactionDatabase.getInstance(AppHost.context)

    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    /**
     * age in milliseconds is subtracted from now; 90 000 000 ms is 25 hours, which always falls on
     * an earlier day.
     */
    private fun store(sender: String, body: String, age: Long = 0) {
        database.insertIfAbsent(MobileMoneyParser.parse(sender, body, System.currentTimeMillis() - age)!!)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SmsActivity.cards() = findViewById<LinearLayout>(R.id.smsTransactionsContainer)
    /**
     * Relies on the id being the third text in each card, in the order the cards are laid out.
     */
    private fun SmsActivity.shownIds() = (0 until cards().childCount).map { texts(cards().getChildAt(it))[2] }
    private fun SmsActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun listsFiltersSearchesAndShowsTheDayTransactions() {
        store("MTN MoMo", "Paiement 15 000 F de KOFFI Jean (22997123456). ID: 8123456789. Message: CMD2041")
        store("MOOV MONEY", "Vous avez reçu 5.000 FCFA de ADJOVI Marc 22995001122. Réf: MV240019.", 60_000)
        store("Celtiis", "Transfert de 10 000 F, retrait de HOUNKPE Paul 22990112233. REF: CT77881", 120_000)
        // Stored a day back, so it must not appear in today's list.
        store("Celtiis", "Transfert de 1 000 F, retrait de OLD Client 22990000001. REF: CT00001", 90_000_000)
        database.updateBusinessStatus("MV240019", "SUCCESS")
        val screen = Robolectric.buildActivity(SmsActivity::class.java).setup().get()
        val count = screen.findViewById<TextView>(R.id.smsResultCount)
        val empty = screen.findViewById<TextView>(R.id.smsEmptyText)

        // The rows aged 0, 1 and 2 minutes appear newest first; the old row is left out.
        assertEquals(listOf("8123456789", "MV240019", "CT77881"), screen.shownIds())
        val filters = mapOf(
            R.id.smsFilterMtn to listOf("8123456789"), R.id.smsFilterMoov to listOf("MV240019"),
            R.id.smsFilterCeltiis to listOf("CT77881"), R.id.smsFilterSuccess to listOf("MV240019"),
            R.id.smsFilterPending to listOf("8123456789", "CT77881"),
            R.id.smsFilterAll to listOf("8123456789", "MV240019", "CT77881"),
        )
        for ((filter, ids) in filters) {
            screen.click(filter)
            assertEquals(ids, screen.shownIds())
            for (other in filters.keys) {
                // Checks after each click that only the chosen filter carries the highlight fill.
                val fill = (screen.findViewById<Button>(other).background as GradientDrawable).color!!.defaultColor
                assertEquals(other == filter, fill == 0xFF1479FF.toInt())
            }
        }

        val search = screen.findViewById<EditText>(R.id.smsSearchInput)
        // These queries show that search ignores case and matches on id prefix, name, phone digits
        // and sender.
        for ((query, ids) in listOf("mv2400" to listOf("MV240019"), "hounkpe" to listOf("CT77881"),
            "22997123" to listOf("8123456789"), "moov money" to listOf("MV240019"))) {
            search.setText(query)
            assertEquals(ids, screen.shownIds())
        }
        // A query of spaces only filters nothing and shows all three rows again.
        search.setText("   ")
        assertEquals(3, screen.shownIds().size)
        search.setText("introuvable")
        // With no match, the count reads 0 and the empty text becomes visible.
        assertEquals("0", count.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun opensDetailsCopiesTheIdReloadsOnChangeAndGoesBack() {
        store("MTN MoMo", "Paiement 15 000 F de KOFFI Jean (22997123456). ID: 8123456789. Message: CMD2041")
        val controller = Robolectric.buildActivity(SmsActivity::class.java).setup()
        val screen = controller.get()

        screen.cards().getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("ID transaction : 8123456789"))
        dialog.dismiss()

        // The copy button is the second child of the card's fourth child; this test depends on
        // that layout.
        val copy = (screen.cards().getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup
        assertEquals("COPIER L'ID", (copy.getChildAt(1) as TextView).text.toString())
        copy.getChildAt(1).performClick()
        val clipboard = screen.getSystemService(ClipboardManager::class.java)
        assertEquals("8123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())

        store("MOOV MONEY", "Vous avez reçu 5.000 FCFA de ADJOVI Marc 22995001122. Réf: MV240019.")
        // The second row shows only after the broadcast is handled, taking the count to 2.
        TransactionEvents.notifyChanged(screen)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", screen.findViewById<TextView>(R.id.smsResultCount).text.toString())

        screen.click(R.id.smsBackButton)
        assertTrue(screen.isFinishing)
    }
}
