package ca.dalrilio.android

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * J15 : code privé, verrouillage après cinq échecs, sortie du mode privé. The wait is counted on
 * System.currentTimeMillis, which Robolectric moves only in instrumented classes: hence the app's
 * package in instrumentedPackages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ca.dalrilio.android"])
class PriveTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun lanceur() = ctx.packageManager.getComponentEnabledSetting(
        ComponentName(ctx, "ca.dalrilio.android.LanceurPrive"))
    private fun attendre(s: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(s))

    @Before fun code() { Prive.charger(ctx); Prive.poserCode(ctx, "123456") }

    @Test fun leCodePoseSeulOuvreEtSurvitAUneRelecture() {
        assertTrue(Prive.actif)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, lanceur())
        assertFalse(Prive.verifier("654321"))
        assertTrue(Prive.verifier("123456"))
        Prive.charger(ctx)
        assertTrue(Prive.actif)
        assertTrue(Prive.verifier("123456"))
        // A new code replaces the old one.
        Prive.poserCode(ctx, "000000")
        assertFalse(Prive.verifier("123456"))
        assertTrue(Prive.verifier("000000"))
    }

    @Test fun cinqEchecsImposentUneAttenteQuiDoubleJusquAUneHeure() {
        repeat(4) { assertFalse(Prive.verifier("111111")) }
        assertEquals(0L, Prive.attente())
        assertFalse(Prive.verifier("111111"))
        assertEquals(30L, Prive.attente())
        // During the wait even the right code is refused, and that refusal is not a new failure.
        assertFalse(Prive.verifier("123456"))
        attendre(29)
        assertEquals(1L, Prive.attente())
        attendre(1)
        assertEquals(0L, Prive.attente())
        for (n in 6..12) {
            assertFalse(Prive.verifier("111111"))
            assertEquals("échec $n", minOf(30L shl (n - 5), 3600L), Prive.attente())
            attendre(Prive.attente())
        }
        // The right code clears the count: the next failure is free again.
        assertTrue(Prive.verifier("123456"))
        assertFalse(Prive.verifier("111111"))
        assertEquals(0L, Prive.attente())
    }

    @Test fun desactiverEffaceCodeEchecsEtLanceur() {
        repeat(5) { Prive.verifier("111111") }
        Prive.deverrouiller()
        Prive.desactiver(ctx)
        assertFalse(Prive.actif)
        assertFalse(Prive.deverrouille)
        assertEquals(0L, Prive.attente())
        assertFalse(Prive.verifier("123456"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, lanceur())
        Prive.charger(ctx)
        assertFalse(Prive.actif)
    }
}
