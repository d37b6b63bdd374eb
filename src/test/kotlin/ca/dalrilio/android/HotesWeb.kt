package ca.dalrilio.android

import java.io.File
import java.nio.file.Files

/**
 * Les sites web que l'app nomme (depot-dalrilio.example, musicbrainz.org), joués pour un essai par
 * le remplaçant stubs/web/hotes.py en HTTPS sur 127.0.0.1:443 (l'adresse de l'app n'a pas de port).
 * La JVM des essais trouve ces noms dans src/test/resources/hotes (surefire : -Djdk.net.hosts.file)
 * et se fie au certificat du remplaçant par son magasin, posé ici avant le premier usage de TLS.
 * L'état (certificat, magasin) est gardé dans app/target/hotes : le même certificat sert à tous les
 * essais d'une JVM, dont le contexte TLS par défaut n'est fait qu'une fois.
 */
object HotesWeb {
    private val etat = File(Hote.racine, "app/target/hotes")
    private var processus: Process? = null

    /** Lance le remplaçant, qui annonce [paquet] comme version [code] ; rend le fichier servi. */
    fun demarrer(paquet: ByteArray = "paquet".toByteArray(), code: Long = 2): File {
        val dossier = Files.createTempDirectory("dalrilio-paquets").toFile()
        val apk = File(dossier, "dalrilio-$code.apk").apply { writeBytes(paquet) }
        val p = ProcessBuilder(
            "python3", File(Hote.racine, "stubs/web/hotes.py").path, "--etat", etat.path,
            "--paquets", dossier.path, "--version-code", "$code", "--version-name", "$code.0",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        processus = p
        // Its last start-up line comes once it listens.
        val sortie = p.inputStream.bufferedReader()
        while (sortie.readLine()?.startsWith("JVM flags") != true) check(p.isAlive) { "hotes.py ne démarre pas" }
        System.setProperty("javax.net.ssl.trustStore", File(etat, "truststore.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return apk
    }

    fun arreter() {
        processus?.run { destroy(); waitFor() }
        processus = null
    }
}
