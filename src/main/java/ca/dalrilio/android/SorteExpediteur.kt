package ca.dalrilio.android

// Sorte d'expéditeur.
enum class SorteExpediteur { COURT, ALPHANUMERIQUE, ORDINAIRE }
