/*
 * Checks that ConfigServeur round-trips through SharedPreferences, whose serveur file the test
 * also edits directly, and that lire returns null for a stored config it finds incomplete or
 * malformed.
 */
package ca.dalrilio.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3/J4 : la configuration de pairage gardée, relue, ou tenue pour absente. */
@RunWith(RobolectricTestRunner::class)
class ConfigServeurTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The fingerprint is 64 hex characters; the checks below show that 63 or 66 are refused.
     */
    private val bonne = ConfigServeur("localhost:8443", "ab".repeat(32), "jeton-secret", "Pixel")

    @Test fun garderPuisLireRendLaMemeConfigEtNullLEfface() {
        ConfigServeur.garder(ctx, bonne)
        assertEquals(bonne, ConfigServeur.lire(ctx))
        // toString must not expose the token.
        assertFalse(bonne.toString().contains("jeton-secret"))
        ConfigServeur.garder(ctx, null)
        assertNull(ConfigServeur.lire(ctx))
    }

    @Test fun lireRefuseUneConfigIncompleteOuMalFormee() {
        fun avec(cle: String, valeur: String?): ConfigServeur? {
            // Starts from the good config each time, so only the one key edited next differs.
            ConfigServeur.garder(ctx, bonne)
            // commit writes synchronously, so lire sees the change; a null value removes the key.
            ctx.getSharedPreferences("serveur", Context.MODE_PRIVATE).edit().putString(cle, valeur).commit()
            return ConfigServeur.lire(ctx)
        }
        assertNull(avec("mode", "serveur"))
        assertNull(avec("mode", null))
        assertNull(avec("adresse", ""))
        assertNull(avec("empreinte", "ab".repeat(32).drop(1)))
        assertNull(avec("empreinte", "ab".repeat(33)))
        assertNull(avec("jeton", null))
        // Only the device name may be missing.
        assertEquals(bonne.copy(nomAppareil = ""), avec("nom", null))
    }
}
