package ca.dalrilio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Le préfixe d'un identifiant choisit le réseau ; l'ordre des réseaux suit le réglage. */
class ServiceTest {
    @Test fun lePrefixeDitLeReseauEtGoogleEstLeRepli() {
        for (s in Service.entries) {
            assertEquals(s, Service.de(s.prefixe + "42"))
            if (s != Service.GOOGLE) assertEquals(s, Service.prefixeDe(s.prefixe + "42"))
        }
        // No prefix may start another one, or de() would depend on the enum order.
        val prefixes = Service.entries.map { it.prefixe }.filter { it.isNotEmpty() }
        for (a in prefixes) for (b in prefixes) if (a != b) assertEquals(false, b.startsWith(a))
        assertEquals(Service.GOOGLE, Service.de("z:42"))
        assertEquals(Service.GOOGLE, Service.de("42w:"))
        assertNull(Service.prefixeDe("42"))
        assertNull(Service.prefixeDe("z:42"))
    }

    @Test fun ordonnesSuitLesClesPuisGardeLeResteDansSonOrdre() {
        val reste = Service.entries - Service.SIGNAL - Service.GOOGLE
        assertEquals(listOf(Service.SIGNAL, Service.GOOGLE) + reste,
            Service.ordonnes(listOf("signal", "zzz", "google", "signal")))
        // Networks outside `parmi` are skipped; nothing of `parmi` is dropped.
        assertEquals(listOf(Service.INSTAGRAM, Service.GOOGLE, Service.MESSENGER),
            Service.ordonnes(listOf("whatsapp", "instagram"), Service.LOCAUX))
        assertEquals(Service.LOCAUX, Service.ordonnes(emptyList(), Service.LOCAUX))
    }
}
