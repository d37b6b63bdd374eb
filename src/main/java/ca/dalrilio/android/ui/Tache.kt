package ca.dalrilio.android.ui

// Une tache : couleur c, opacité a, position (x, y).
internal data class Tache(val c: Long, val a: Float, val x: Float, val y: Float)
