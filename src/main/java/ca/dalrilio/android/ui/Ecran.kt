package ca.dalrilio.android.ui

import ca.dalrilio.android.Service

/**
 * Ecran is sealed, so a when over it must cover every screen.
 */
sealed interface Ecran {
  data object Liste : Ecran

  /** Connexion à un service sur une plateforme donnée. */
  data class Connexion(val service: Service, val plateforme: String) : Ecran

  data object Serveur : Ecran

  data object Reglages : Ecran
}
