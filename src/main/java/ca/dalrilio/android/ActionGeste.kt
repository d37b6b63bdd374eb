package ca.dalrilio.android

/** Actions possibles pour un geste, chacune avec sa clé. */
enum class ActionGeste(val cle: String) {
    REPONDRE("repondre"), ARCHIVER("archiver"), SUPPRIMER("supprimer"), RIEN("rien");

    /**
     * A null or unknown key returns the caller's default instead of throwing as valueOf would.
     */
    companion object {
        /** L'action correspondant à une clé, ou [defaut] si elle est inconnue. */
        fun de(cle: String?, defaut: ActionGeste): ActionGeste = entries.firstOrNull { it.cle == cle } ?: defaut
    }
}
