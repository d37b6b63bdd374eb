package ca.dalrilio.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J25 : le groupe d'une conversation, entre marques, contacts, correction et réglages. */
@RunWith(RobolectricTestRunner::class)
class RegroupementAutoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun conv(id: String, name: String, number: String, fromMe: Boolean = false) =
        Conv(id, name, "Votre code de vérification est 482913", fromMe, 1000L,
            false, false, false, "", emptyList(), false, false, false, number)

    @Test fun groupeSuitLeClassementSaufMarquesContactsEtCorrection() {
        val court = conv("72345", "72345", "72345")
        assertEquals(GroupeAuto.CODES, RegroupementAuto.groupe(court))
        // Two codes among the last messages group an ordinary number, but not a contact (a human
        // name on a full number).
        val id = "15145551234"
        Depot.messages[id] = listOf("Code : 482913", "Votre code est 771204").mapIndexed { i, t ->
            Msg("$i", id, t, "", false, "", i.toLong(), "", "", "", emptyList(), emptyList())
        }
        assertEquals(GroupeAuto.CODES, RegroupementAuto.groupe(conv(id, id, "+1 514 555 1234")))
        assertNull(RegroupementAuto.groupe(conv(id, "Marie Tremblay", "+1 514 555 1234")))
        // Nor a thread I wrote in.
        assertNull(RegroupementAuto.groupe(conv("72346", "72346", "72346", fromMe = true)))
        // The manual correction wins, but a favourite stays out of every group, corrected or not.
        Marques.corrigerGroupe(court.id, "promos")
        assertEquals(GroupeAuto.PROMOS, RegroupementAuto.groupe(court))
        Marques.basculerFavori(court.id)
        assertNull(RegroupementAuto.groupe(court))
    }

    @Test fun groupeActifSeulementSiSonRegroupementEstAllume() {
        val court = conv("72345", "72345", "72345")
        RegroupementAuto.choisir(ctx, GroupeAuto.AVIS, true)
        assertNull(RegroupementAuto.groupeActif(court))
        RegroupementAuto.choisir(ctx, GroupeAuto.CODES, true)
        assertEquals(GroupeAuto.CODES, RegroupementAuto.groupeActif(court))
        // Settings saved and read back.
        RegroupementAuto.charger(ctx)
        assertEquals(GroupeAuto.CODES, RegroupementAuto.groupeActif(court))
    }
}
