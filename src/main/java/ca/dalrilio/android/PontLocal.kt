package ca.dalrilio.android

import android.util.Log
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Pont local : un processus lance sur ce telephone. JSON une ligne par
 * ligne sur stdin/stdout ; stderr va au logcat.
 *
 * Cet objet ne sait rien des conversations : il lance le processus, achemine
 * les lignes, sait s'arreter.
 */
class PontLocal(
    override val nom: String,
    executable: File,
    env: Map<String, String>,
    private val surNouvelle: (JSONObject) -> Unit,
) : Pont {

    private val processus: Process
    private val entree: BufferedWriter
    /**
     * A single thread keeps commands in the order they were sent and off the caller's thread.
     */
    private val ecrivain = Executors.newSingleThreadExecutor { r -> Thread(r, "pont-$nom-entree") }
    @Volatile private var arrete = false

    init {
        val pb = ProcessBuilder(executable.path)
        pb.environment().putAll(env)
        // stderr stays separate so its lines never reach the JSON parser.
        pb.redirectErrorStream(false)
        processus = pb.start()
        entree = BufferedWriter(OutputStreamWriter(processus.outputStream, Charsets.UTF_8))

        // Lecture stdout → evenements. Ligne vide ignoree.
        Thread({
            try {
                processus.inputStream.bufferedReader().useLines { lignes ->
                    lignes.forEach { ligne ->
                        if (ligne.isBlank()) return@forEach
                        // A malformed line is logged and skipped, and reading continues.
                        try {
                            surNouvelle(JSONObject(ligne))
                        } catch (e: Exception) {
                            Log.w("dalrilio-$nom", "ligne illisible du pont : ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("dalrilio-$nom", "lecture : ${e.message}")
            }
            // This is sent once, when stdout ends through EOF or an error, including after
            // arreter().
            surNouvelle(JSONObject().put("ev", "pont_ferme"))
        }, "pont-$nom-sortie").start()

        // stderr → logcat.
        Thread({
            try {
                processus.errorStream.bufferedReader().useLines { lignes ->
                    lignes.forEach { Log.i("dalrilio-$nom", it) }
                }
            } catch (_: Exception) {
            }
        }, "pont-$nom-journal").start()
    }

    override fun envoyer(commande: JSONObject) {
        if (arrete) return
        // The text is serialized now, so later changes to the JSONObject don't affect the queued
        // line.
        val texte = commande.toString()
        ecrivain.execute {
            try {
                entree.write(texte)
                entree.newLine()
                entree.flush()
            } catch (e: Exception) {
                Log.w("dalrilio-$nom", "écriture : ${e.message}")
            }
        }
    }

    /**
     * This ignores arrete and stays true until the process has really exited.
     */
    override fun vivant() = processus.isAlive

    override fun arreter() {
        if (arrete) return
        // The quit is queued before arrete is set. Otherwise envoyer would drop it.
        envoyer(JSONObject().put("cmd", "quit"))
        arrete = true
        ecrivain.shutdown()
        // Le quit est execute par l'ecrivain AVANT qu'on ferme l'entree :
        // awaitTermination laisse l'ecrivain vider la file (le quit), PUIS on
        // ferme l'entree et on attend la fin du processus, sinon on le detruit.
        // Les echeances sont bornees et attendues sur un fil a part.
        Thread {
            try {
                ecrivain.awaitTermination(1, TimeUnit.SECONDS)
                entree.close()
                // If the process hasn't exited 3 s after stdin closes, it is destroyed.
                if (!processus.waitFor(3, TimeUnit.SECONDS)) processus.destroy()
            } catch (_: Exception) {
                processus.destroy()
            }
        }.start()
    }
}
