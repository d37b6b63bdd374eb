package ca.dalrilio.android

/**
 * Un média se demande seulement s'il a un identifiant, n'est pas encore là,
 * pas déjà demandé et pas déjà raté.
 */
fun aDemanderMedia(id: String, dejaLa: Boolean, enCours: Boolean, echoue: Boolean): Boolean =
    id.isNotEmpty() && !dejaLa && !enCours && !echoue
