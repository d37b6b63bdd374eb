/*
 * Tests Marques, which syncs marks with a server. Each test starts by connecting Marques through a
 * sender lambda that records every outgoing payload in envoyes. recu and echo then feed server
 * messages back through Marques.recu. Together the tests check four behaviours: nothing goes out
 * before a message carrying a version, a newer version replaces local marks, the echo of our own
 * send moves the version forward and releases changes held back meanwhile, and a refusal merges
 * the server's marks with ours before resending.
 */
package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J21 : les marques synchronisées par le serveur — version, écho de notre envoi, refus. */
@RunWith(RobolectricTestRunner::class)
class MarquesTest {
    /**
     * Every "marques" object Marques handed to the sender, in order. Tests count sends with its
     * size and read the latest with last().
     */
    private val envoyes = mutableListOf<JSONObject>()

    /**
     * Runs before each test. The lambda records the payload and returns true.
     */
    @Before fun brancher() = Marques.brancher("empreinte-a") { envoyes += it.getJSONObject("marques"); true }

    /**
     * A server message: a version plus any fields. Lists become JSONArray to match the wire shape;
     * other values, such as a Long id or a String refus, go in as they are.
     */
    private fun recu(version: Long, vararg champs: Pair<String, Any>) =
        Marques.recu(JSONObject().put("version", version).apply {
            champs.forEach { (k, v) -> put(k, if (v is List<*>) JSONArray(v) else v) }
        })
    /**
     * The toString round trip copies the sent object, so adding the version leaves the payload
     * recorded in envoyes untouched. The reply keeps the send's id.
     */
    private fun echo(envoi: JSONObject, version: Long) =
        Marques.recu(JSONObject(envoi.toString()).put("version", version))
    private fun liste(o: JSONObject, cle: String) = chaines(o.getJSONArray(cle))

    /**
     * A toggle before any version stays pending, and a message with no version is ignored (head
     * stays empty). recu(0) then lets the pending favourite out, stamped with version 0.
     */
    @Test fun rienNePartAvantUnMessageValideDuServeur() {
        Marques.basculerFavori("f")
        Marques.recu(JSONObject().put("head", JSONArray(listOf("x"))))
        assertEquals(emptyList<JSONObject>(), envoyes)
        assertEquals(emptyList<String>(), Marques.head.toList())
        // Even {"version":0} opens the way, and what is pending goes out.
        recu(0)
        assertEquals(listOf("f"), liste(envoyes.single(), "favoris"))
        assertEquals(0L, envoyes.single().getLong("version"))
    }

    @Test fun uneVersionPlusRecenteRemplaceLesMarquesLocales() {
        recu(1, "head" to listOf("a"), "favoris" to listOf("b"))
        assertEquals(listOf("a"), Marques.head.toList())
        // An empty list clears favoris. No local change was made, so the replacement triggers no
        // send.
        recu(2, "head" to listOf("c"), "favoris" to emptyList<String>())
        assertEquals(listOf("c"), Marques.head.toList())
        assertEquals(emptyList<String>(), Marques.favoris.toList())
        // Nothing was changed here, so nothing is sent back.
        assertEquals(emptyList<JSONObject>(), envoyes)
    }

    /**
     * Trace: version 1, then toggling f sends premier at version 1. Toggling h is held back. The
     * reply with id 999 is ignored. Echoing premier at 2 keeps f and sends h at version 2 under a
     * new id. Echoing that at 3 sends nothing, and the next toggle goes out at version 3.
     */
    @Test fun lEchoDeNotreEnvoiAvanceLaVersionEtRenvoieCeQuiAChangeEntreTemps() {
        recu(1)
        Marques.basculerFavori("f")
        val premier = envoyes.single()
        assertEquals(1L, premier.getLong("version"))
        // Changed while the send is in flight: held back until the reply.
        Marques.basculerHead("h")
        assertEquals(1, envoyes.size)
        // A reply to another attempt is ignored.
        recu(2, "id" to 999L, "favoris" to listOf("x"))
        assertEquals(listOf("f"), Marques.favoris.toList())
        echo(premier, 2)
        assertEquals(listOf("f"), Marques.favoris.toList())
        assertEquals(listOf("h"), Marques.head.toList())
        val second = envoyes.last()
        assertEquals(2, envoyes.size)
        assertEquals(2L, second.getLong("version"))
        assertEquals(listOf("h"), liste(second, "head"))
        // A fresh id per attempt, so a late echo of premier cannot pass for the reply to second.
        assertTrue(second.getLong("id") != premier.getLong("id"))
        // The echo of the second send leaves nothing pending.
        echo(second, 3)
        assertEquals(2, envoyes.size)
        Marques.basculerEpingle("e")
        assertEquals(3L, envoyes.last().getLong("version"))
    }

    @Test fun unRefusUnitLEtatDuServeurAuNotreEtLeRenvoie() {
        recu(1, "head" to listOf("a"))
        Marques.basculerFavori("f")
        val premier = envoyes.single()
        // A refusal of premier at version 5: head takes the server's [a, s], favoris puts the
        // server's g before our f, and the result is resent at version 5.
        recu(5, "id" to premier.getLong("id"), "refus" to "version",
            "head" to listOf("a", "s"), "favoris" to listOf("g"))
        assertEquals(listOf("a", "s"), Marques.head.toList())
        assertEquals(listOf("g", "f"), Marques.favoris.toList())
        val second = envoyes.last()
        assertEquals(2, envoyes.size)
        assertEquals(5L, second.getLong("version"))
        assertEquals(listOf("g", "f"), liste(second, "favoris"))
    }
}
