package ca.dalrilio.android

/** Un candidat : identifiant, nom et numéro éventuel. */
data class Candidat(val id: String, val nom: String, val numero: String?)
