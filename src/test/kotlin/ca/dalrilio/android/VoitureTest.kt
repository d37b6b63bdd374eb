/*
 * Runs the Android Auto session against the car test host, with the replacement Google bridge
 * behind Depot. The session asks for PontService, which the test starts; the home screen then
 * lists conversations read from Depot, and its header opens a faces grid built from the favourites
 * in Marques and the avatars in Depot. A face opens a conversation screen whose voice reply goes
 * through Depot.envoyer, and a message arriving later makes the host get new templates from the
 * conversation screen, then from the home list. Each template is rebuilt on onGetTemplate from
 * this shared state.
 */
package ca.dalrilio.android

import android.content.Intent
import android.graphics.Bitmap
import androidx.car.app.OnDoneCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ListTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.android.ui.P
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J13 : Android Auto (hôte : androidx.car.app:app-testing) sur le pont de remplacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoitureTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    /**
     * A callback that does nothing, passed wherever a click or reply needs one.
     */
    private val rien = object : OnDoneCallback {}

    @After fun fin() = Depot.arreter()

    /**
     * Fails the test if the icon or its bitmap is missing.
     */
    private fun image(i: CarIcon?): Bitmap = i!!.icon!!.bitmap!!

    /** A round image: 128 px, clear corner, opaque centre. */
    private fun ronde(b: Bitmap) {
        assertEquals(128, b.width)
        assertEquals(0, b.getPixel(2, 2) ushr 24)
        assertEquals(0xFF, b.getPixel(64, 64) ushr 24)
    }

    @Test fun accueilVisagesConversationEtReponseVocale() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        val voiture = TestCarContext.createCarContext(app)
        val session = Robolectric.buildService(DalrilioVoitureService::class.java).create().get().onCreateSession()
        SessionController(session, voiture, Intent()).moveToState(Lifecycle.State.CREATED)
        // The host shows the app: the car context's lifecycle, which the screens follow, starts.
        voiture.lifecycleOwner.registry.currentState = Lifecycle.State.STARTED
        val ecrans = voiture.getCarService(TestScreenManager::class.java)
        val accueil = ecrans.screensPushed.single() as EcranAccueil
        // The home list shows loading until Depot is ready.
        assertTrue((accueil.onGetTemplate() as ListTemplate).isLoading)
        // The session asked for the service; the system starts it.
        val demande = shadowOf(app).nextStartedService
        assertEquals(PontService::class.java.name, demande.component!!.className)
        Robolectric.buildService(PontService::class.java, demande).create()
        // The service is started from the recorded request, so its component is the one the
        // session named.
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) && Depot.convs.size >= 3 })

        // A verification code from a short number: its row wears the Codes group's tile.
        Hote.recevoir(app, Service.GOOGLE, "72345", "Votre code de vérification est 482913")
        assertTrue(Hote.attendre { Depot.convs.any { it.number == "72345" } })
        val code = Depot.convs.first { it.number == "72345" }
        val ana = Depot.convs.first { it.name == "Ana Tremblay" }
        val souper = Depot.convs.first { it.group }
        // What the bridge's `avatar` and `avatars_groupe` events give; both become favourites.
        val photo = File(Hote.racine, "stubs/pont/graines/chat.png").path
        // Written straight into Depot's maps, as the bridge's avatar events would.
        Depot.avatars[ana.id] = photo
        Depot.mosaiques[souper.id] = listOf(
            MembreMosaique("Ana", "#1877F2", photo), MembreMosaique("Bruno", "#E4405F", null),
            MembreMosaique("Chloé", "#25D366", null))
        // Only favourites appear in the faces grid, which is why both are marked.
        Marques.basculerFavori(ana.id)
        Marques.basculerFavori(souper.id)

        val tpl = accueil.onGetTemplate() as ListTemplate
        assertEquals(false, tpl.isLoading)
        val (dernier, recentes) = tpl.sectionedLists
        assertEquals(t("Dernier message"), dernier.header.toString())
        val itemCode = dernier.itemList.items.single() as ConversationItem
        assertEquals(code.id, itemCode.id)
        val tuile = image(itemCode.icon)
        // OR-ing 0xFF000000 sets full alpha, so the tile's centre pixel must be exactly the Codes
        // background.
        assertEquals(0xFF000000.toInt() or GroupeAuto.CODES.fond.toInt(), tuile.getPixel(64, 64))
        assertTrue(tuile.sameAs(imageGroupe(GroupeAuto.CODES, P.ega)))
        // Compared as sets: every other conversation is under recent ones, whatever their order.
        assertEquals(Depot.convs.filter { it.id != code.id }.map { it.id }.toSet(),
            recentes.itemList.items.map { (it as ConversationItem).id }.toSet())

        // The header's action opens the faces grid: round photo, round mosaic.
        tpl.header!!.endHeaderActions.single().onClickDelegate!!.sendClick(rien)
        assertTrue(Hote.attendre(5_000) { ecrans.screensPushed.lastOrNull() is EcranVisages })
        val grille = ecrans.screensPushed.last().onGetTemplate() as GridTemplate
        val tuiles = grille.singleList!!.items.map { it as GridItem }
        // The grid follows the favourites' order: Ana, then the group.
        assertEquals(listOf("Ana Tremblay", souper.name), tuiles.map { it.title.toString() })
        tuiles.forEach { ronde(image(it.image)) }
        assertTrue(image(tuiles[0].image).sameAs(avatarRond(app, photo)))
        assertTrue(image(tuiles[1].image).sameAs(mosaiqueRonde(app, Depot.mosaiques[souper.id])))

        // A face opens its conversation, with the thread's last messages.
        tuiles[0].onClickDelegate!!.sendClick(rien)
        assertTrue(Hote.attendre(5_000) { ecrans.screensPushed.lastOrNull() is EcranConversation })
        val ecran = ecrans.screensPushed.last()
        assertTrue(Hote.attendre { Depot.messages[ana.id].orEmpty().size >= 4 })
        val item = (ecran.onGetTemplate() as ListTemplate).singleList!!.items.single() as ConversationItem
        assertEquals(ana.id, item.id)
        // The screen shows only the last ConvVoiture.MAX_MESSAGES messages, as their translated
        // previews.
        val fil = Depot.messages[ana.id]!!.takeLast(ConvVoiture.MAX_MESSAGES)
        assertEquals(fil.map { traduirePont(it.apercu()) }, item.messages.map { it.body.toString() })

        // A voice reply goes through Depot.envoyer to the bridge, which confirms it.
        item.conversationCallbackDelegate.sendTextReply("Je suis en route", rien)
        assertTrue(Hote.attendre {
            Depot.messages[ana.id].orEmpty().any { it.text == "Je suis en route" && it.fromMe && !it.local }
        })

        // No phone screen open: a new message redraws the shown conversation, then the list's order.
        val hote = voiture.getCarService(TestAppManager::class.java)
        Hote.recevoir(app, Service.GOOGLE, ana.id, "Tu arrives quand ?")
        assertTrue(Hote.attendre { hote.templatesReturned.any { p -> p.first === ecran &&
            ((p.second as ListTemplate).singleList!!.items.single() as ConversationItem).messages
                .any { it.body.toString() == "Tu arrives quand ?" } } })
        ecrans.popToRoot()
        // After popToRoot the latest template is the home list, where Ana's new message puts her
        // first.
        val liste = hote.templatesReturned.last().second as ListTemplate
        assertEquals(ana.id, (liste.sectionedLists.first().itemList.items.first() as ConversationItem).id)
    }
}
