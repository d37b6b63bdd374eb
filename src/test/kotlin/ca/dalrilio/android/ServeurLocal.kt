package ca.dalrilio.android

import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Le serveur Dalrilio de remplacement (stubs/serveur/serveur.py) lancé pour un essai, sur
 * 127.0.0.1 et des ports libres, avec un dossier d'état neuf. [googleAssocie] : le pont Google
 * derrière le serveur a déjà un compte (compte.json posé avant son démarrage).
 */
class ServeurLocal(googleAssocie: Boolean = true) {
    val etat: File = Files.createTempDirectory("dalrilio-serveur").toFile()
    val port = portLibre()
    val portMcp = portLibre()
    val adresse = "127.0.0.1:$port"
    private val journal = File(etat, "journal.txt")
    private val proc: Process
    val code: String
    val empreinte: String

    init {
        if (googleAssocie) File(etat, "ponts/google").apply { mkdirs() }
            .resolve("compte.json").writeText("""{"name":"alex.moreau@example.com"}""")
        proc = ProcessBuilder(
            "python3", File(Hote.racine, "stubs/serveur/serveur.py").path, etat.path,
            "--port", "$port", "--hote", "127.0.0.1", "--mcp-port", "$portMcp",
            "--services", "google,messenger,instagram",
        ).redirectErrorStream(true).redirectOutput(journal).start()
        val fin = System.currentTimeMillis() + 60_000
        while (lire("code.txt").length != 6 || lire("empreinte.txt").length != 64) {
            check(proc.isAlive && System.currentTimeMillis() < fin) { "serveur non lancé : " + journal.readText() }
            Thread.sleep(100)
        }
        code = lire("code.txt")
        empreinte = lire("empreinte.txt")
    }

    fun lire(nom: String): String = File(etat, nom).takeIf { it.isFile }?.readText()?.trim().orEmpty()

    /** Le code de vérification que le serveur affiche (calculé en Python, de son côté). */
    fun codeAffiche(): String = journal.readLines().first { "affiché par l'appareil" in it }.takeLast(6)

    fun marques(): JSONObject = JSONObject(lire("marques.json").ifEmpty { "{}" })

    fun arreter() {
        proc.destroy()
        if (!proc.waitFor(15, TimeUnit.SECONDS)) proc.destroyForcibly().waitFor()
        println("── journal du serveur ──\n" + journal.readLines().takeLast(30).joinToString("\n"))
        etat.deleteRecursively()
    }

    /** Le parcours de l'app : Depot en marche (local), vérification, jumelage, bascule en mode serveur. */
    fun jumeler(app: DalrilioApp) {
        Hote.installerPonts(app)
        Depot.demarrer(app)
        Depot.jumelageReussi = false
        Depot.verifierClient(adresse, code)
        check(Hote.attendre(60_000) { Depot.verifClient != null }) { "vérification : ${Depot.erreurServeur}" }
        Depot.jumelerClient()
        check(Hote.attendre(60_000) { Depot.jumelageReussi && Depot.avecServeur }) { "jumelage : ${Depot.erreurServeur}" }
    }

    private companion object {
        fun portLibre(): Int = ServerSocket(0).use { it.localPort }
    }
}
