package ca.dalrilio.android

/** Pourquoi une conversation est proposée comme la même personne : un contact commun, ou un nom proche. */
enum class Raison { CONTACT, NOM }
