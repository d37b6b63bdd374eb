package ca.dalrilio.android.ui

/**
 * Géométrie de la grille à plusieurs membres, en portion de la taille totale : la taille
 * de chaque place et son coin haut-gauche.
 *
 *  — aucun membre : aucune place ;
 *  — à deux, deux places qui se chevauchent en diagonale ;
 *  — à trois, une place en haut au centre et deux en bas, à gauche et à droite ;
 *  — à quatre et plus, le carré est coupé en QUATRE carrés égaux (2×2).
 */
fun placesMosaique(n: Int): PlacesMosaique = when (n.coerceAtMost(4)) {
    0 -> PlacesMosaique(1f, emptyList())
    1 -> PlacesMosaique(1f, listOf(0f to 0f))
    // 0.34 + 0.66 = 1.0, so the second place ends flush with the bottom-right corner, and the two
    // places overlap by 0.32 on each axis.
    2 -> PlacesMosaique(0.66f, listOf(0f to 0f, 0.33999997f to 0.33999997f))
    // Top x = (1 − 0.54) / 2 = 0.23 centres it, and 0.46 + 0.54 = 1.0 puts the lower two flush
    // with the edges.
    3 -> PlacesMosaique(0.54f, listOf(0.22999999f to 0f, 0f to 0.45999998f, 0.45999998f to 0.45999998f))
    else -> PlacesMosaique(0.5f, listOf(0f to 0f, 0.5f to 0f, 0f to 0.5f, 0.5f to 0.5f))
}

/**
 * Initiales d'un membre pour l'avatar de substitution de la mosaïque : le premier caractère
 * alphanumérique de chacun des deux premiers mots du nom, en majuscules — « Marie Martin » → MM,
 * « Jacobile » → J. Fonction pure. Si le résultat est vide ou ne contient que des chiffres,
 * renvoie null pour ne pas afficher des chiffres illisibles dans un rond.
 */
fun initialesMembre(nom: String): String? {
    // Words with no letter or digit, including the empty token from leading spaces, are dropped
    // before take(2), so "- Marie Martin" gives MM.
    val premieres = nom.split(Regex("\\s+")).mapNotNull { mot -> mot.firstOrNull { it.isLetterOrDigit() } }.take(2)
    val initiales = premieres.joinToString("").uppercase()
    // Vide ou uniquement des chiffres : illisible dans un rond → null.
    if (initiales.isEmpty() || initiales.all(Char::isDigit)) return null
    return initiales
}

/** Les places d'une mosaïque : le côté de chaque place et le coin haut-gauche de chacune, en portion de la taille. */
data class PlacesMosaique(val cote: Float, val places: List<Pair<Float, Float>>)
