/*
 * Drives MainActivity through Robolectric on rows stored by the parser before the screen is built.
 * One test checks the day's figures, the permission request, the reload after a change broadcast
 * and the way to SmsActivity. The other walks the gateway dialog through a blank secret, a saved
 * one and a clear. The helpers idle the main looper so that dialogs, clicks and broadcasts take
 * effect before the asserts.
 */
package com.soltanix.rocasms

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.TransactionDatabase
import com.soltanix.rocasms.events.TransactionEvents
import com.soltanix.rocasms.parser.MobileMoneyParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val database get() = TransactionDatabase.getInstance(AppHost.context)

    @Before fun setUp() = AppHost.start()
    @After fun tearDown() = AppHost.stop()

    /**
     * French grouping may use a narrow or a plain no-break space, so both become a plain space and
     * the expected strings can use one.
     */
    private fun MainActivity.text(id: Int) =
        findViewById<TextView>(id).text.toString().replace('\u202F', ' ').replace('\u00A0', ' ')

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsTodayFiguresReloadsOnChangeAndOpensTheTransactions() {
        val now = System.currentTimeMillis()
        database.insertIfAbsent(MobileMoneyParser.parse("MTN MoMo", "Paiement 15 000 F de KOFFI Jean (22997123456). ID: 8123456789", now)!!)
        database.insertIfAbsent(MobileMoneyParser.parse("MOOV MONEY", "Vous avez reçu 5.000 FCFA de ADJOVI Marc 22995001122. Réf: MV240019.", now)!!)
        // Only the MTN row becomes SUCCESS, so the screen should show 15 000 treated and 5 000
        // pending out of 20 000.
        database.updateBusinessStatus("8123456789", "SUCCESS")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get()

        assertEquals("Transactions du jour : 2", screen.text(R.id.statTotal))
        assertEquals("Traitées : 1", screen.text(R.id.statSent))
        assertEquals("En attente : 1", screen.text(R.id.statPending))
        assertEquals("Erreurs : 0", screen.text(R.id.statErrors))
        assertEquals("Montant total : 20 000 F CFA", screen.text(R.id.financialTotalAmount))
        assertEquals("Traité : 15 000 F CFA", screen.text(R.id.financialSuccessAmount))
        assertEquals("En attente : 5 000 F CFA", screen.text(R.id.financialPendingAmount))
        assertEquals("MTN : 1 transaction(s)", screen.text(R.id.financialMtnCount))
        assertEquals("MOOV : 5 000 F CFA", screen.text(R.id.financialMoovAmount))
        assertEquals("CELTIIS : 0 transaction(s)", screen.text(R.id.financialCeltiisCount))
        assertArrayEquals(arrayOf(Manifest.permission.RECEIVE_SMS), shadowOf(screen).lastRequestedPermission.requestedPermissions)

        // The new status reaches the screen only through the broadcast, which is handled when the
        // looper is idled.
        database.updateBusinessStatus("MV240019", "ERROR")
        TransactionEvents.notifyChanged(screen)
        idle()
        assertEquals("Erreurs : 1", screen.text(R.id.statErrors))
        assertEquals("Erreur : 5 000 F CFA", screen.text(R.id.financialErrorAmount))

        screen.findViewById<View>(R.id.smsButton).performClick()
        assertEquals(SmsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    private fun MainActivity.openGatewayDialog(): AlertDialog {
        findViewById<View>(R.id.gatewayButton).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first search for the first EditText under the dialog; it returns null when there is
     * none, as in the clear dialog.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * With no secret the positive button is pressed as is, which in the clear dialog removes the
     * saved secret.
     */
    private fun AlertDialog.confirm(secret: String? = null) {
        if (secret != null) findEditText(window!!.decorView)!!.setText(secret)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun gatewayDialogRefusesABlankSecretSavesOneAndClearsIt() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Passerelle non configurée", screen.text(R.id.gatewayStatusText))

        // Spaces only are trimmed to empty, so a toast shows and nothing is saved.
        screen.openGatewayDialog().confirm("   ")
        assertEquals("La clé ne peut pas être vide", ShadowToast.getTextOfLatestToast())
        assertFalse(GatewayConfig.isConfigured(screen))

        screen.openGatewayDialog().confirm("cle-passerelle")
        assertEquals("cle-passerelle", GatewayConfig.getGatewaySecret(screen))
        assertEquals("Passerelle configurée", screen.text(R.id.gatewayStatusText))

        // Now that a secret is saved, the same button opens the clear dialog instead.
        screen.openGatewayDialog().confirm()
        assertFalse(GatewayConfig.isConfigured(screen))
        assertEquals("Passerelle non configurée", screen.text(R.id.gatewayStatusText))
        assertTrue(screen.text(R.id.gatewayButton).contains("Configurer"))
    }
}
