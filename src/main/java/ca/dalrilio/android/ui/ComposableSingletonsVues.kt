/*
 * Holds eight composable lambdas, each built once by composableLambdaInstance under a fixed
 * integer key and exposed as an internal property: a plus tile, a settings icon, an avatar, the
 * "Moi" label, a clear icon, and the texts of a delete-conversation prompt with its Supprimer and
 * Annuler buttons. Every lambda follows the same sequence. It asks composer.shouldExecute whether
 * to run, draws between traceEventStart and traceEventEnd (which run only while a trace is in
 * progress), and otherwise calls skipToGroupEnd so the earlier output stays in place. Displayed
 * strings pass through t, and colours come from P.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.t

// Composable lambdas from Vues.kt that capture nothing, shared as singletons.
object `ComposableSingletons$VuesKt` {
    /**
     * The integer given to composableLambdaInstance is the same key later passed to
     * traceEventStart. Passing false as the second argument creates the instance without tracking,
     * which fits a body that reads no captured state.
     */
    internal var `lambda$-1465471394`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1465471394, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C249@11668L16:Vues.kt#ki9owb")
        // Bits 0–1 of changed are tested: with changed = 2, (2 and 3) = 2 and changed and 1 = 0,
        // so the body is skipped; with changed = 3, (3 and 3) = 3 ≠ 2 and the body runs.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                // The -1 here is passed unchanged into the trace event alongside the key and
                // changed flags; the string names the source location shown in traces.
                traceEventStart(-1465471394, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$-1465471394.<anonymous> (Vues.kt:249)")
            }
            // The trailing 6 is the changed flag for the single dp argument, marking the literal
            // 30.dp as static so TuilePlus can skip comparing it.
            TuilePlus(30.dp, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the group written on the previous composition untouched, so nothing
            // is redrawn when inputs are unchanged.
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        /**
         * With a private setter, only code inside this object can replace the shared instance;
         * elsewhere the property is read-only.
         */
        private set

    internal var `lambda$413213364`: Function2<Composer, Int, Unit> = composableLambdaInstance(413213364, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C266@12236L42:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(413213364, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$413213364.<anonymous> (Vues.kt:266)")
            }
            // The default mask 12 (bits 2 and 3) leaves the modifier and tint at their defaults,
            // and the translated "Réglages" becomes the icon's content description.
            Icon(Icons.Filled.Settings, t("Réglages"), null, 0L, composer, 0, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        private set

    internal var `lambda$1149879345`: Function2<Composer, Int, Unit> = composableLambdaInstance(1149879345, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C381@17729L24:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(1149879345, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$1149879345.<anonymous> (Vues.kt:381)")
            }
            // As with TuilePlus, 6 marks the constant 26.dp size as static.
            AvatarMoiAvecNote(26.dp, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        private set

    internal var `lambda$-975216652`: Function2<Composer, Int, Unit> = composableLambdaInstance(-975216652, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C382@17779L28:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-975216652, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$-975216652.<anonymous> (Vues.kt:382)")
            }
            // This call passes 1 where the other Text calls pass 0, and its masks (24576, 245758)
            // differ from their 262138, so one more parameter is given explicitly here instead of
            // defaulting.
            Text(t("Moi"), null, 0L, null,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 1, 0,
                null, null, composer, 0, 24576, 245758
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        private set

    internal var `lambda$-1233925261`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1233925261, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C723@35034L83:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1233925261, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$-1233925261.<anonymous> (Vues.kt:723)")
            }
            // A default mask of 0 means every argument is explicit: a 20 dp size, the P.textePale
            // tint and a null content description. The 432 flags describe those arguments'
            // stability.
            Icon(Icons.Filled.Clear, null, Modifier.size(20.dp), P.textePale, composer, 432, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        private set

    internal var `lambda$1015184440`: Function2<Composer, Int, Unit> = composableLambdaInstance(1015184440, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C750@36574L59:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(1015184440, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$1015184440.<anonymous> (Vues.kt:750)")
            }
            // Only the text and the P.texteFort colour are explicit; default mask 262138 leaves
            // the rest at their defaults.
            Text(t("Supprimer la conversation ?"), null, P.texteFort, null,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 262138
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
        private set

    /**
     * Unlike the lambdas above, this one takes a RowScope first, so it matches row-shaped content
     * slots; the body ignores rowScope.
     */
    internal var `lambda$-1228149729`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1228149729, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C762@37015L38:Vues.kt#ki9owb")
        // The mask is 17 (bits 0 and 4) instead of 3 because of the added parameter; with changed
        // = 16, (16 and 17) = 16 and bit 0 is clear, so the body is skipped.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1228149729, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$-1228149729.<anonymous> (Vues.kt:762)")
            }
            // P.danger colours the destructive action, distinguishing it from the neutral P.texte
            // used for Annuler below.
            Text(t("Supprimer"), null, P.danger, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>
        private set

    internal var `lambda$-1492797219`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1492797219, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C764@37168L35:Vues.kt#ki9owb")
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1492797219, changed, -1, "ca.dalrilio.android.ui.ComposableSingletons\$VuesKt.lambda\$-1492797219.<anonymous> (Vues.kt:764)")
            }
            // This lambda has the same RowScope shape and skip test as the Supprimer one; only the
            // label and colour differ.
            Text(t("Annuler"), null, P.texte, null, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>
        private set
}
