package ca.dalrilio.android

/** Un code candidat et sa position, de début à fin. */
data class CandidatCode(val valeur: String, val debut: Int, val fin: Int)
