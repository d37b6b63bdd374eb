/*
 * A named tint: its id, label, hue angle and three 0xRRGGBB colours.
 */
package ca.dalrilio.android.ui

class Teinte(
    val id: String, val nom: String, val angle: Float,
    val accent: Long, val accent2: Long, val halo: Long
)
