package ca.dalrilio.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Le téléphone que Robolectric simule pour les essais et le démarrage : les ponts « installés »
 * dans le dossier des bibliothèques natives (des liens vers le pont de remplacement stubs/pont/pont.py),
 * et le temps qui passe sur le fil principal.
 */
object Hote {
    /** Le dossier du dépôt (surefire et exec:java y tournent). */
    val racine: File = File(System.getProperty("user.dir")).absoluteFile

    private val NOMS = listOf("pont", "meta", "wa", "signal", "x", "telegram", "bluesky", "discord", "reddit", "linkedin")

    /** Pose les libjasette-*.so de l'app dans un dossier neuf et y pointe nativeLibraryDir. */
    fun installerPonts(app: Application): File {
        val dossier = Files.createTempDirectory("dalrilio-natifs").toFile()
        val pont = File(racine, "stubs/pont/pont.py").toPath()
        NOMS.forEach { Files.createSymbolicLink(File(dossier, "libjasette-$it.so").toPath(), pont) }
        app.applicationInfo.nativeLibraryDir = dossier.path
        return dossier
    }

    /** Un compte déjà associé pour le pont de [service] (le pont le lit au démarrage). */
    fun associer(app: Application, service: Service, nom: String) {
        val d = File(app.filesDir, "dalrilio/${service.cle}").apply { mkdirs() }
        File(d, "compte.json").writeText("""{"name":"$nom"}""")
    }

    /** Fait tourner le fil principal jusqu'à [condition], au plus [ms] ; vrai si elle est remplie. */
    fun attendre(ms: Long = 20_000, condition: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            if (condition()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return condition()
    }

    /** Un message qui arrive au pont de [service] en marche (déposé dans son dossier). */
    fun recevoir(app: Application, service: Service, conv: String, texte: String) =
        deposer(app, service, org.json.JSONObject().put("conv", conv).put("text", texte))

    /** L'autre côté écrit dans [conv] (déposé comme un message). */
    fun ecrit(app: Application, service: Service, conv: String) =
        deposer(app, service, org.json.JSONObject().put("conv", conv).put("typing", true))

    private fun deposer(app: Application, service: Service, o: org.json.JSONObject) {
        val d = File(app.filesDir, "dalrilio/${service.cle}/entrant").apply { mkdirs() }
        val tmp = File(d, "m${System.nanoTime()}.tmp")
        tmp.writeText(o.toString())
        tmp.renameTo(File(d, tmp.name.removeSuffix(".tmp") + ".json"))
    }

    /** Vrai si un texte de l'écran contient [texte], une fois Compose recomposé. */
    fun ComposeTestRule.voit(texte: String): Boolean {
        waitForIdle()
        return onAllNodes(hasText(texte, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}
