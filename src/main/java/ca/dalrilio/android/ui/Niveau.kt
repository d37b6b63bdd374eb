package ca.dalrilio.android.ui

/** Niveaux de couleur : tête, corps, trait, goutte et bord de la goutte. */
enum class Niveau(val tete: Long, val corps: Long, val trait: Long, val goutte: Long, val bordGoutte: Long) {
    /**
     * Colours are 0xRRGGBB, with no alpha byte.
     */
    VERT(0xBFF0A8, 0x7FD45F, 0x2F8A22, 0x5FD06A, 0x0B4A15),
    ORANGE(0xFFE2A8, 0xF7B844, 0xC07A12, 0xFFD34D, 0x8A6200),
    ROUGE(0xFFC2B8, 0xEF6A52, 0xB32A17, 0xFF7A6A, 0x8A1A0A),
    GRIS(0xE3E8EE, 0xC4CCD6, 0x8A97A8, 0xD84040, 0x6A0A0A),
}
