package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.telephone.ContactsFournisseur
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** J22, J23 : les contacts du téléphone, la fiche d'une personne (lier, renommer) et ses règles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ContactsTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    @Test fun laFicheProposeLeContactDuTelephoneLieEtRenomme() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(AccountManager.get(app)).addAccount(Account("alex@gmail.com", "com.google"))
        val telephone = ContactsFournisseur.installer()
        val idAna = telephone.contact("Ana Tremblay", "+1 514-555-0101", photo = File(Hote.racine, "stubs/pont/graines/chat.png"))
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        Hote.associer(app, Service.INSTAGRAM, "alex.moreau")
        ActivityScenario.launch(MainActivity::class.java)
        fun ana(s: Service) = Depot.convs.firstOrNull { it.service == s && it.name == "Ana Tremblay" }
        assertTrue(Hote.attendre { ana(Service.GOOGLE) != null && ana(Service.INSTAGRAM) != null && Contacts.liste.isNotEmpty() })
        val g = ana(Service.GOOGLE)!!
        val i = ana(Service.INSTAGRAM)!!
        // The phone contact gives the Google conversation its photo.
        assertEquals("content://com.android.contacts/contacts/$idAna/photo", Contacts.photoPour(g))

        // The thread's header opens the sheet; the Instagram Ana is suggested because the phone
        // contact of Ana's number bears her name.
        Depot.aOuvrir = g.id
        assertTrue(Hote.attendre { voir(t("Salut ! Tu es libre samedi ?")) })
        regle.onAllNodes(hasText("Ana Tremblay"))[0].performClick()
        assertTrue(Hote.attendre { voir(t("Nom d'un contact du téléphone qui a ce numéro")) })
        regle.onAllNodes(hasText(t("Oui")))[0].performClick()
        assertTrue(Hote.attendre { Marques.personnes.any { it.convs.containsAll(listOf(g.id, i.id)) } })
        assertTrue(Hote.attendre { voir(t("Même personne sur") + " Instagram") })

        // Renaming: what the edit dialog's save does for Dalrilio only (its text field can't be typed
        // into under Robolectric). The sheet and both conversations take the new name.
        val ids = listOf(g.id, i.id)
        val cle = ContactsPerso.cle(Marques.contactsPerso, Marques.personnes, ids)
        Marques.changerContactsPerso(ContactsPerso.poser(Marques.contactsPerso, cle, "Ana T.", null, false),
            ContactsPerso.relierFiche(Marques.personnes, ids, Personnes.nouvelId()))
        assertTrue(Hote.attendre { voir("Ana T.") })
        assertEquals("Ana T.", nomAffiche(i))

        // Saving to Google: Ana's number is the phone contact's; Bruno's is no one's, so a new
        // contact goes to the phone's Google account.
        assertEquals(CibleContact.Existant(idAna, "Ana Tremblay"), ContactsGoogle.cibleDe(app, ids, "Ana T."))
        val b = Depot.convs.first { it.service == Service.GOOGLE && it.name == "Bruno Gagnon" }
        assertEquals(CibleContact.Nouveau("+15145550102", "alex@gmail.com"), ContactsGoogle.cibleDe(app, listOf(b.id), "Bruno"))
        assertEquals(CibleContact.SansNumero, ContactsGoogle.cibleDe(app, listOf(i.id), "Ana"))
    }

    @Test fun regrouperLieParPersonneEtNumeroEtProposeContactPuisNom() {
        val cands = listOf(
            Candidat("g1", "Ana Tremblay", "+15145550101"),
            Candidat("s1", "Ana", null),                      // linked by hand
            Candidat("w1", "A. T.", "+15145550101"),           // same number
            Candidat("x1", "Ana Tremblai", null),             // typo of the name
            Candidat("m1", "Nana", null),                     // the phone contact's name for the number
            Candidat("i1", "Tremblay Ana", null),             // same words
            Candidat("r1", "Ana Tremblay", null),             // refused with w1
            Candidat("p1", "Ana Tremblay", null),             // already someone else
            Candidat("b1", "Bruno Gagnon", null),
        )
        val personnes = listOf(Personne("p", listOf("g1", "s1")), Personne("q", listOf("p1", "z1")))
        val groupe = regrouper("g1", cands, personnes, listOf("r1" to "w1"), listOf("Nana" to "+15145550101", "Bob" to "+15145550999"))
        assertEquals(listOf("g1" to LienFiche.ANCRE, "s1" to LienFiche.MAIN, "w1" to LienFiche.NUMERO), groupe.membres)
        assertEquals(listOf("m1" to Raison.CONTACT, "x1" to Raison.NOM, "i1" to Raison.NOM), groupe.suggestions)
        // An anchor that is no candidate gives nothing.
        assertEquals(Groupe(emptyList(), emptyList()), regrouper("zz", cands, personnes, emptyList(), emptyList()))

        // Names: same words in any case or accent, a 4+ letter prefix beside an exact word, one typo;
        // never numbers, names under 4 letters, different word counts or short prefixes.
        assertTrue(nomsProches("Ana Tremblay", "tremblay ANA"))
        assertTrue(nomsProches("Émilie Bouchard", "Emilie Bouch"))
        assertTrue(nomsProches("Jean Tremblay", "Jean Tremblai"))
        assertFalse(nomsProches("5145550101", "5145550101"))
        assertFalse(nomsProches("Ana", "Ana"))
        assertFalse(nomsProches("Ana Tremblay", "Ana"))
        assertFalse(nomsProches("Marc Roy", "Marc Royer"))
        assertFalse(nomsProches("Bruno Gagnon", "Chloé Roy"))
    }

    @Test fun laCibleGoogleEstLeContactDuPremierNumeroConnu() {
        fun num(brut: String, e164: String?) = Contacts.chiffres(brut).let { NumeroTel(brut, it, Contacts.cle(it), e164, true) }
        val contacts = listOf(
            ContactTel(5, "Ana Tremblay", listOf(num("+1 514 555 0101", "+15145550101")), null, null),
            ContactTel(3, "A. Tremblay", listOf(num("514-555-0101", null)), null, null),
            ContactTel(7, "Bruno", listOf(num("(514) 555-0102", null)), null, null),
        )
        assertEquals(CibleContact.SansNumero, ContactsGoogle.cible(emptyList(), contacts, "Ana", "a@gmail.com"))
        // Same words as the name wins among the contacts of the number; else the smallest id.
        assertEquals(CibleContact.Existant(5, "Ana Tremblay"), ContactsGoogle.cible(listOf("+15145550101"), contacts, "tremblay ana", null))
        assertEquals(CibleContact.Existant(3, "A. Tremblay"), ContactsGoogle.cible(listOf("+15145550101"), contacts, "Ana T.", null))
        // The first number that some contact holds decides (matched by its last 10 digits).
        assertEquals(CibleContact.Existant(7, "Bruno"),
            ContactsGoogle.cible(listOf("+15145550999", "+15145550102", "+15145550101"), contacts, "Ana Tremblay", null))
        assertEquals(CibleContact.Nouveau("+15145550999", "a@gmail.com"),
            ContactsGoogle.cible(listOf("+15145550999", "+33612345678"), contacts, "Zoé", "a@gmail.com"))
        assertEquals("b@gmail.com", ContactsGoogle.comptePrincipal(mapOf("a@gmail.com" to 2, "b@gmail.com" to 5, "" to 9)))
    }
}
