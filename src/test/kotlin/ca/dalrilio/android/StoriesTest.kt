/*
 * Starts the Instagram bridge with a paired account, turns stories on, and checks how Head draws
 * and clears a story ring. Stories.parConv fills from what the bridge announces; a ring is drawn
 * only for a story that Stories.active still returns. Touching the ring starts an ACTION_VIEW on
 * the story's link and records its latest value in Marques.storiesOuvertes, after which the ring
 * is gone.
 */
package ca.dalrilio.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.android.ui.DalrilioTheme
import ca.dalrilio.android.ui.Head
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J19 : les stories qu'annonce le pont Instagram (remplaçant) mettent un anneau sur l'avatar ;
 * le toucher ouvre la story (ACTION_VIEW) et l'anneau s'éteint, la story étant vue.
 */
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * An empty rule, because the test builds its own activity with Robolectric and sets the
     * content itself.
     */
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    @Test fun unAnneauOuvreLaStoryEtSEteintUneFoisVue() {
        // French is chosen so the click label matches "Voir la story" below.
        Langue.choisir("fr")
        Hote.installerPonts(app)
        Hote.associer(app, Service.INSTAGRAM, "Alex Moreau")
        Depot.demarrer(app)
        assertTrue(Hote.attendre { Depot.pret(Service.INSTAGRAM) && Depot.convs.isNotEmpty() })
        // Stories are switched on only once the bridge is ready and conversations exist.
        Marques.choisirStories(true)
        // Ana's story is new; Bruno's was already seen on Instagram.
        assertTrue(Hote.attendre { Stories.parConv.size == 2 && Depot.convs.any { Stories.active(it.id) != null } })
        val ana = Depot.convs.first { Stories.active(it.id) != null }
        // Bruno's story is known but already seen, so Head must draw no ring for him.
        val bruno = Depot.convs.first { Stories.parConv[it.id]?.seen == true }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { DalrilioTheme { Head(listOf(ana, bruno), null, {}, {}) } }
        // A ring is any node whose click action carries this label.
        val anneau = SemanticsMatcher("anneau de story") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Voir la story" }
        regle.onAllNodes(anneau).assertCountEquals(1)

        regle.onNode(anneau).performClick()
        val story = Stories.parConv.getValue(ana.id)
        val vue = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vue.action)
        assertEquals(story.link, vue.dataString)
        // The opened story is recorded with its latest value; since Stories.active then returns
        // nothing, the recomposed Head drops the ring.
        assertEquals(story.latest, Marques.storiesOuvertes[ana.id])
        regle.onAllNodes(anneau).assertCountEquals(0)
    }
}
