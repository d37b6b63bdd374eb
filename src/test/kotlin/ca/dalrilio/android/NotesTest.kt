package ca.dalrilio.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17, J18 : le résultat d'une publication de note ne compte que s'il répond à la dernière demande. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val ig = Service.INSTAGRAM

    private fun resultat(req: String?, ok: Boolean, erreur: String? = null) = JSONObject()
        .put("ev", "note_result").put("ok", ok).put("req", req).put("error", erreur)

    /** Le numéro de la demande que Notes attend de ce service (celui que le pont renverrait). */
    private fun attendue(s: Service) =
        (Notes::class.java.getDeclaredField("attentes").apply { isAccessible = true }.get(null) as Map<*, *>)[s] as String

    @Test fun seuleLaReponseALaDerniereDemandeCompte() {
        Notes.publier("En route", services = listOf(ig))
        val req = attendue(ig)
        assertEquals(Notes.Resultat(true), Notes.resultats[ig])
        // Answers to another request, or to none, change nothing.
        Notes.recevoir(resultat("n0-0", true), ig)
        Notes.recevoir(resultat(null, true), ig)
        assertEquals(Notes.Resultat(true), Notes.resultats[ig])
        // A refusal keeps the service's text; a second answer to the same request is ignored.
        Notes.recevoir(resultat(req, false, "Note trop longue"), ig)
        assertEquals(Notes.Resultat(false, "Note trop longue"), Notes.resultats[ig])
        Notes.recevoir(resultat(req, true), ig)
        assertEquals(Notes.Resultat(false, "Note trop longue"), Notes.resultats[ig])
        // A refusal with no text gets the app's own; success leaves no error.
        Notes.publier("En route", services = listOf(ig))
        Notes.recevoir(resultat(attendue(ig), false), ig)
        assertEquals(Notes.Resultat(false, t("La publication a échoué.")), Notes.resultats[ig])
        Notes.publier("En route", services = listOf(ig))
        // An answer to the earlier request no longer counts once a new one is sent.
        Notes.recevoir(resultat(req, true), ig)
        assertEquals(Notes.Resultat(true), Notes.resultats[ig])
        Notes.recevoir(resultat(attendue(ig), true), ig)
        assertEquals(Notes.Resultat(false), Notes.resultats[ig])
        // Finished results are forgotten when the menu closes; a music note waits for none.
        Notes.oublierResultats()
        Notes.publier("🎵 Écoute Radiohead", "musique", listOf(ig))
        assertNull(Notes.resultats[ig])
    }
}
