/*
 * Wraps a TLS socket as a line-based JSON channel: each message is one UTF-8 line, written whole
 * and flushed. lire throws once the peer closes.
 */
package ca.dalrilio.android

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/** Une connexion TLS : des lignes JSON lues et écrites. */
internal class Lien(private val sock: SSLSocket) {
    private val entree = BufferedReader(InputStreamReader(sock.inputStream, Charsets.UTF_8), 64 * 1024)
    private val sortie = BufferedWriter(OutputStreamWriter(sock.outputStream, Charsets.UTF_8), 64 * 1024)

    /**
     * Synchronized, so lines written from several threads never interleave; reading is not
     * synchronized.
     */
    @Synchronized
    fun ecrire(ligne: String) {
        sortie.write(ligne)
        sortie.write("\n")
        sortie.flush()
    }

    fun ligne(): String? = entree.readLine()

    fun lire(): JSONObject =
        JSONObject(ligne() ?: throw IOException(t("connexion fermée")))

    fun delai(ms: Int) {
        sock.soTimeout = ms
    }

    fun fermer() {
        try {
            sock.close()
        } catch (e: Exception) {
        }
    }
}
