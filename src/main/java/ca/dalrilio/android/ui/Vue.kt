/*
 * Closed set of view cases: only DuService carries a Service, and the other five are singletons.
 */
package ca.dalrilio.android.ui

import ca.dalrilio.android.Service

/** Ce qui est affiché. */
sealed interface Vue {
  data object Tout : Vue
  data class DuService(val service: Service) : Vue
  data object Favoris : Vue
  data object Archives : Vue
  data object Privees : Vue
  data object Groupes : Vue
}
