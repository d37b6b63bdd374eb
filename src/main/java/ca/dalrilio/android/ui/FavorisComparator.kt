package ca.dalrilio.android.ui

import ca.dalrilio.android.Conv
import ca.dalrilio.android.Marques

/** Ordonne les conversations selon leur rang dans la liste des favoris. */
fun favorisComparator(): java.util.Comparator<Conv> =
    compareBy { Marques.favoris.indexOf(it.id) }
