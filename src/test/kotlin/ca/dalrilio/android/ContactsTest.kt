package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import android.Manifest
import android.net.Uri
import android.os.Looper
import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.telephone.Telephone
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

    /**
     * Waits for [condition] with the test clock paused, advancing it and the main looper frame by
     * frame: the rule's own wait never ends when a dialog over the sheet changes (README, known limits).
     */
    private fun images(condition: () -> Boolean = { true }) = Hote.attendre {
        repeat(5) { regle.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
        condition()
    }

    @Test fun laFicheProposeLeContactDuTelephoneLieEtRenomme() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(AccountManager.get(app)).addAccount(Account("alex@gmail.com", "com.google"))
        val chat = File(Hote.racine, "stubs/pont/graines/chat.png")
        val idAna = Telephone.installer(app).contact("Ana Tremblay", "+1 514-555-0101", photo = chat)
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

        // Renaming and a new photo: what the edit dialog's save does for Dalrilio (its name can't be
        // typed nor its photo picked here: README, known limits). The conversations take them.
        fun renommer(ids: List<String>, nom: String, photo: String?) = Marques.changerContactsPerso(
            ContactsPerso.poser(Marques.contactsPerso, ContactsPerso.cle(Marques.contactsPerso, Marques.personnes, ids), nom, photo, false),
            ContactsPerso.relierFiche(Marques.personnes, ids, Personnes.nouvelId()))
        val photo = recadrerPhotoPerso(app, Uri.fromFile(chat))
        renommer(listOf(g.id, i.id), "Ana T.", photo.path)
        assertTrue(Hote.attendre { voir("Ana T.") })
        assertEquals("Ana T.", nomAffiche(i))
        assertEquals(photo.path, photoPerso(i))

        // The edit dialog, saved to Google too: Ana's number is the phone contact's, which takes the
        // name and the photo.
        fun enregistrerDansGoogle() {
            regle.mainClock.autoAdvance = false
            regle.onNode(hasText(t("Changer le nom et la photo"))).performClick()
            assertTrue(images { voir(t("Enregistrer aussi dans les Contacts Google")) })
            regle.onNode(hasText(t("Enregistrer aussi dans les Contacts Google"))).performClick()
            images()
            regle.onNode(hasText(t("Enregistrer"))).performClick()
            assertTrue(images { voir(t("Dalrilio seulement")) })
            regle.onNode(hasText(t("Enregistrer")) and hasAnySibling(hasText(t("Dalrilio seulement")))).performClick()
            assertTrue(images { !voir(t("Enregistrer aussi dans les Contacts Google")) })
            regle.mainClock.autoAdvance = true
        }
        enregistrerDansGoogle()
        assertTrue(Hote.attendre { Contacts.liste.any { it.id == idAna && it.nom == "Ana T." } })
        assertArrayEquals(photo.readBytes(), app.contentResolver.openInputStream(Uri.parse(Contacts.photoPour(g)))!!.use { it.readBytes() })

        // "Link another conversation…": Bruno, then unlinked from his row's menu.
        fun bruno() = Marques.personnes.any { p -> g.id in p.convs && p.convs.any { Depot.conv(it)?.name == "Bruno Gagnon" } }
        regle.mainClock.autoAdvance = false
        regle.onNode(hasText(t("Lier une autre conversation…"))).performClick()
        assertTrue(images { voir(t("Rechercher une conversation")) })
        regle.onAllNodes(hasText("Bruno Gagnon")).onFirst().performClick()
        assertTrue(images { bruno() && !voir(t("Rechercher une conversation")) })
        regle.mainClock.autoAdvance = true
        regle.onNode(hasContentDescription(t("Plus")) and hasParent(hasText("Bruno Gagnon"))).performClick()
        regle.onNode(hasText(t("Délier"))).performClick()
        assertTrue(Hote.attendre { !bruno() })

        // Bruno, renamed, whose number no phone contact has: from his sheet, a new contact in the
        // Google account.
        regle.onNode(hasText(t("Lié à la main"), substring = true)).performClick() // leaves the sheet for Ana's Instagram thread
        val b = Depot.convs.first { it.service == Service.GOOGLE && it.name == "Bruno Gagnon" }
        renommer(listOf(b.id), "Bruno G.", null)
        Depot.aOuvrir = b.id
        assertTrue(Hote.attendre { voir(t("Pas encore, je regarde ce soir.")) })
        regle.onAllNodes(hasText("Bruno G."))[0].performClick()
        assertTrue(Hote.attendre { voir(t("Changer le nom et la photo")) })
        enregistrerDansGoogle()
        assertTrue(Hote.attendre { Contacts.liste.any { c -> c.nom == "Bruno G." && c.numeros.any { it.e164 == "+15145550102" } } })
        val idBruno = Contacts.liste.first { it.nom == "Bruno G." }.id
        assertEquals(CibleContact.Existant(idBruno, "Bruno G."), ContactsGoogle.cibleDe(app, listOf(b.id), "Bruno G."))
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
        // A conversation of an earlier person chosen as principal moves to this one.
        assertEquals(listOf(Personne("q", listOf("p1", "z1")), Personne("p", listOf("g1", "s1", "w1"), "w1")),
            choisirPrincipal(listOf(Personne("q", listOf("p1", "z1", "w1")), Personne("p", listOf("g1", "s1"))),
                listOf("g1", "s1", "w1"), "w1", "n"))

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
