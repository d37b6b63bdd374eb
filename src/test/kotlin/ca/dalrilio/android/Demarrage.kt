package ca.dalrilio.android

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.telephone.Telephone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import android.view.View
import android.view.ViewGroup

/**
 * Le démarrage de l'app dans son hôte (Robolectric), hors des essais : DalrilioApp, PontService et
 * MainActivity, avec les ponts de remplacement (stubs/pont) et les SMS du téléphone (stubs/telephone). Lancé par `exec:exec@start` (README).
 * Réglages : -Ddalrilio.secondes=N (durée, 30 par défaut), -Ddalrilio.associes=google,messenger
 * (comptes déjà associés dans les ponts), -Ddalrilio.web=true (le site des mises à jour, stubs/web),
 * -Ddalrilio.capture=chemin.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Demarrage {
    @Test fun demarrer() {
        val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
        Hote.installerPonts(app)
        // The phone's contacts, granted, with a Google account and one contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(AccountManager.get(app)).addAccount(Account("alex@gmail.com", "com.google"))
        Telephone.installer(app).contact("Ana Tremblay", "+1 514-555-0101", photo = File(Hote.racine, "stubs/pont/graines/chat.png"))
        // The update site's stand-in, announcing a version 2, for the check made at start.
        if (System.getProperty("dalrilio.web") == "true") HotesWeb.demarrer()
        System.getProperty("dalrilio.associes", "").split(',').filter { it.isNotBlank() }
            .forEach { Hote.associer(app, Service.deCle(it.trim())!!, "Alex Moreau") }
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The service MainActivity asked for, started as the system would.
        Robolectric.buildService(PontService::class.java, shadowOf(app).nextStartedService).create()
        val secondes = System.getProperty("dalrilio.secondes", "30").toLong()
        val vue = activite.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        // No layout pass runs here by itself: the window is drawn each second, as a screen would,
        // which lays out the rows and starts their effects.
        var tours = 0
        Hote.attendre(secondes * 1000) { if (++tours % 20 == 0) vue.draw(Canvas(image)); false }
        vue.draw(Canvas(image))
        val capture = File(System.getProperty("dalrilio.capture", "app/target/demarrage.png"))
        capture.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture : ${capture.absolutePath}")
        println("États : " + Service.entries.joinToString { "${it.cle}=${Depot.etat(it)}" })
        println("Textes affichés :")
        textes(vue).forEach { println("  $it") }
        Depot.arreter()
        HotesWeb.arreter()
    }

    private fun textes(v: View): List<String> = when {
        v is RootForTest -> buildList { parcourir(v.semanticsOwner.unmergedRootSemanticsNode, this) }
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun parcourir(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        n.children.forEach { parcourir(it, out) }
    }
}
