package ca.dalrilio.android.ui

/** État d'un service pour une conv absente du dépôt : prêt, en cours de connexion, ou déconnecté. */
enum class Absence { PRETE, CHARGEMENT, DECONNECTE }
