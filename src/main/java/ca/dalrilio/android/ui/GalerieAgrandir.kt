/*
 * Binds a path to agrandir, so invoking it calls agrandir(chemin) without arguments.
 */
package ca.dalrilio.android.ui

class GalerieAgrandir(private val agrandir: (String) -> Unit, private val chemin: String) : () -> Unit {
    override fun invoke() {
        agrandir(chemin)
    }
}
