package ca.dalrilio.android

/**
 * Une personne derrière plusieurs conversations : [id] opaque, [convs] les
 * conv_id rattachés, [principal] la conv principale (vide si aucune).
 */
data class Personne(val id: String, val convs: List<String>, val principal: String = "")
