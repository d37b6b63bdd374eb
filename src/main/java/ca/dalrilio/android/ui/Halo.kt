package ca.dalrilio.android.ui

import androidx.compose.ui.graphics.Color

/** Halo d'une bulle : sa couleur, son opacité, sa position ([x], [y]) et sa taille. */
class Halo(
    val couleur: Color,
    val opacite: Float,
    val x: Float,
    val y: Float,
    val taille: Float,
)
