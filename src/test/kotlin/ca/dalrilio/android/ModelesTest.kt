/*
 * Tests the pair that prefixes a non-Google service's JSON identifiers on arrival and strips them
 * on departure. Both work in place on the JSONObject. The assertions mark exactly which keys and
 * nesting levels each one touches.
 */
package ca.dalrilio.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Identifiants des réseaux autres que Google : préfixés à l'arrivée, dépréfixés au départ. */
class ModelesTest {
    /**
     * conv and media_id at the top, msg's conv, and the id of item and of each object in items all
     * get "w:". An existing "w:42" is not doubled. The top-level id, deeper objects like profond,
     * empty strings and non-string ids stay as they are.
     */
    @Test fun prefixerMetaPrefixeConvMediaEtLesIdDesItems() {
        val v = JSONObject("""{"conv":"42","media_id":"m1","id":"haut",
            "item":{"id":"7","conv":"w:42","profond":{"id":"9"}},
            "items":[{"id":"8"},{"id":""},{"id":3}],"msg":{"conv":"43"}}""")
        prefixerMeta(v, Service.WHATSAPP)
        assertEquals("w:42", v.getString("conv"))
        assertEquals("w:m1", v.getString("media_id"))
        assertEquals("haut", v.getString("id"))
        val item = v.getJSONObject("item")
        assertEquals("w:7", item.getString("id"))
        assertEquals("w:42", item.getString("conv"))
        assertEquals("9", item.getJSONObject("profond").getString("id"))
        val items = v.getJSONArray("items")
        assertEquals("w:8", items.getJSONObject(0).getString("id"))
        assertEquals("", items.getJSONObject(1).getString("id"))
        assertEquals(3, items.getJSONObject(2).getInt("id"))
        assertEquals("w:43", v.getJSONObject("msg").getString("conv"))
    }

    /**
     * Only the top-level conv, media_id, msg and id lose their prefix, and WHATSAPP is returned
     * here. The other key and the nested item keep theirs.
     */
    @Test fun deprefixerMetaRetireLePrefixeDuHautSeulement() {
        val v = JSONObject("""{"conv":"t:1","media_id":"t:m","msg":"t:a","id":"w:2",
            "autre":"t:x","item":{"id":"t:9"}}""")
        assertEquals(Service.WHATSAPP, deprefixerMeta(v))
        assertEquals("1", v.getString("conv"))
        assertEquals("m", v.getString("media_id"))
        assertEquals("a", v.getString("msg"))
        assertEquals("2", v.getString("id"))
        assertEquals("t:x", v.getString("autre"))
        assertEquals("t:9", v.getJSONObject("item").getString("id"))
        val google = JSONObject().put("conv", "42")
        // A message with no prefix gives null and is left unchanged.
        assertNull(deprefixerMeta(google))
        assertEquals("42", google.getString("conv"))
    }
}
