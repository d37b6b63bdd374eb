@file:JvmName("GestesKt")

package ca.dalrilio.android

/**
 * Archiver est possible si le service archive nativement, sinon tant que la
 * conversation n'est pas déjà archivée.
 */
val Conv.peutArchiver: Boolean
    get() = service.archiveNatif || !archived

/** Supprimer n'est offert que pour Google, Messenger et Instagram. */
val Conv.peutSupprimer: Boolean
    get() = service == Service.GOOGLE || service == Service.MESSENGER || service == Service.INSTAGRAM

/** Pourquoi archiver ou supprimer est refusé, traduit ; null si les deux sont permis. */
val Conv.refusArchiverSupprimer: String?
    get() = when {
        // The archive reason is checked first, so when both actions are refused only it is shown.
        !peutArchiver -> t("Archivée par le service : désarchive-la dans son app.")
        !peutSupprimer -> t("Supprimer : pas encore pour ce service.")
        else -> null
    }

/** Les conséquences d'une suppression, dites selon le service. */
val Conv.texteSuppression: String get() = when (service) {
    // Every other service gets the Google Messages wording.
    Service.MESSENGER -> t("Elle sera supprimée de Messenger, sur tous tes appareils. C'est définitif.")
    Service.INSTAGRAM -> t("Elle sera supprimée d'Instagram, sur tous tes appareils. C'est définitif.")
    else -> t("Elle sera supprimée de Google Messages, sur ton téléphone aussi. C'est définitif.")
}
