package ca.dalrilio.android

/**
 * Repère les émoji et reconnaît un message contenant uniquement un émoji.
 */

/** Repère uniquement le premier émoji du texte visible, sans dépendre d'une police ou d'une librairie externe. */
fun premierEmoji(texte: String): String? {
    val points = texte.codePoints().toArray()
    var i = 0
    while (i < points.size) {
        val x = points[i]
        // A keycap is a digit, # or * followed by U+20E3, directly or after U+FE0F.
        val cleDuClavier = (x in '0'.code..'9'.code || x == '#'.code || x == '*'.code) &&
            (points.getOrNull(i + 1) == 0x20E3 || (points.getOrNull(i + 1) == 0xFE0F && points.getOrNull(i + 2) == 0x20E3))
        if (!cleDuClavier && !debutEmoji(x)) { i++; continue }
        var fin = i + 1
        // A flag is a pair of regional indicators, so at most one more is taken.
        if (regional(x)) {
            if (points.getOrNull(fin)?.let(::regional) == true) fin++
        } else {
            // Modifiers are absorbed, and a ZWJ joins only when another emoji start follows it.
            while (true) {
                while (points.getOrNull(fin)?.let(::modificateur) == true) fin++
                if (points.getOrNull(fin) == 0x200D && points.getOrNull(fin + 1)?.let(::debutEmoji) == true) fin += 2 else break
            }
        }
        return String(points, i, fin - i)
    }
    return null
}

/** Vérifie si le texte ne contient qu'un seul émoji. */
fun emojiSeul(texte: String): Boolean {
    val visible = texte.trim(); if (visible.isEmpty()) return false
    val emoji = premierEmoji(visible) ?: return false
    // A single code point counts only in the pictographic ranges, so a lone © or arrow is refused;
    // a keycap passes because it spans several code points.
    return emoji == visible && (emoji.codePointAt(0).let { code0 ->
        emoji.codePointCount(0, emoji.length) > 1 || code0 >= 0x1F000 ||
        code0 in 0x2600..0x27BF || code0 in 0x2B05..0x2B55 || code0 in 0x2300..0x23FF
    })
}

private fun debutEmoji(c: Int) = (c in 0x1F000..0x1FAFF || c in 0x2600..0x27BF || c in 0x2300..0x23FF ||
    c in 0x2B05..0x2B55 || c in 0x2190..0x21FF || c == 0x2934 || c == 0x2935 || c in 0x25AA..0x25FE ||
    c == 0x203C || c == 0x2049 || c == 0x2122 || c == 0x2139 || c == 0x3030 || c == 0x303D ||
    c == 0x3297 || c == 0x3299 || c == 0x00A9 || c == 0x00AE) && (c !in 0x1F3FB..0x1F3FF)
private fun modificateur(c: Int) = c == 0xFE0F || c == 0xFE0E || c in 0x1F3FB..0x1F3FF || c == 0x20E3 || c in 0xE0020..0xE007F
private fun regional(c: Int) = c in 0x1F1E6..0x1F1FF
