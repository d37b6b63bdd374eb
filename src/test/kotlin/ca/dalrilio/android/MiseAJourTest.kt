package ca.dalrilio.android

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File

/**
 * J16 : la mise à jour annoncée par depot-dalrilio.example (stubs/web/hotes.py) est trouvée,
 * téléchargée, vérifiée puis installée. Robolectric ne lit pas un APK : ce que le paquet téléchargé
 * déclare (nom, version, certificat) est posé pour son chemin, et l'app l'y vérifie comme sur Android.
 */
@RunWith(RobolectricTestRunner::class)
class MiseAJourTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    private val pm = app.packageManager
    private val telecharge = File(app.cacheDir, "mise-a-jour/dalrilio-2.apk")
    private lateinit var paquet: File

    private fun signe() = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("certificat Dalrilio".toByteArray())))
    }

    @Before fun depot() {
        // Dalrilio 1 is installed; the package served as version 2 has the same signing certificate.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo = signe()
        shadowOf(pm).setPackageArchiveInfo(telecharge.path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 2; signingInfo = signe()
        })
        shadowOf(pm).setCanRequestPackageInstalls(true)
        MiseAJour.effacerMessage()
        paquet = HotesWeb.demarrer("Dalrilio 2.0".toByteArray(), 2)
    }

    @After fun fin() = HotesWeb.arreter()

    @Test fun uneMiseAJourEstTrouveeTelechargeeVerifieeEtInstallee() {
        MiseAJour.auDemarrage(app)
        assertTrue(Hote.attendre { MiseAJour.disponible != null })
        assertEquals(2L, MiseAJour.disponible!!.versionCode)
        assertTrue(MiseAJour.carteVisible)
        // The card's button, once the check's job has ended (one job at a time).
        assertTrue(Hote.attendre { MiseAJour.mettreAJour(app); MiseAJour.etat != MiseAJour.Etat.Repos })
        val installeur = pm.packageInstaller
        // Robolectric's installer commits at once and calls the status receiver with no status (read
        // as a failure); Android's asks the user, then gives the result: the test sends those two
        // through the app's PendingIntent, as Android does.
        val commise = Hote.attendre { installeur.allSessions.isNotEmpty() && MiseAJour.etat is MiseAJour.Etat.Erreur }
        assertTrue("${MiseAJour.etat}", commise)
        val session = installeur.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertTrue(telecharge.readBytes().contentEquals(paquet.readBytes()))
        val statut = PendingIntent.getBroadcast(app, session.sessionId,
            Intent(app, MiseAJourRecepteur::class.java).setAction("ca.dalrilio.android.MISE_A_JOUR_STATUT"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        val confirmer = Intent("android.content.pm.action.CONFIRM_INSTALL")
        statut.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmer))
        assertTrue(Hote.attendre { shadowOf(app).peekNextStartedActivity()?.action == confirmer.action })
        statut.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(Hote.attendre { MiseAJour.etat == MiseAJour.Etat.Repos })
    }

    @Test fun unPaquetQuiNeCorrespondPasASonEmpreinteEstRefuse() {
        // The file changes after its SHA-256 was announced (same size).
        paquet.writeBytes("Dalrilio 6.6".toByteArray())
        MiseAJour.verifier(app, manuel = true)
        assertTrue(Hote.attendre { MiseAJour.disponible != null && MiseAJour.etat == MiseAJour.Etat.Repos })
        assertTrue(Hote.attendre { MiseAJour.mettreAJour(app); MiseAJour.etat != MiseAJour.Etat.Repos })
        assertTrue(Hote.attendre { MiseAJour.etat is MiseAJour.Etat.Erreur })
        assertEquals(MiseAJour.Etat.Erreur(t("Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé.")),
            MiseAJour.etat)
        assertTrue(pm.packageInstaller.allSessions.isEmpty())
        assertFalse(telecharge.exists())
    }
}
