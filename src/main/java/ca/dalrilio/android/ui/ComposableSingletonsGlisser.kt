/*
 * Holds three composable lambdas, each built once by composableLambdaInstance under a fixed
 * integer key and cast to a plain Function2 or Function3 so callers can pass it as slot content.
 * Each body takes the same path: it records source information, checks the changed bitmask through
 * shouldExecute, and then either emits one Text inside an optional tracing bracket or skips to the
 * group end.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ca.dalrilio.android.t

// Cached composable lambdas for the conversation deletion dialog in Glisser.kt.
object `ComposableSingletons$GlisserKt` {
  /**
   * Row-scoped slot that draws the translated delete label in the danger color; its key,
   * -111863298, is also passed to traceEventStart, so traces name this lambda.
   */
  internal val `lambda$_111863298`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-111863298, false) { scope: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer,
        "C260@11358L38:Glisser.kt#ki9owb")
    // Masking with 0x11 keeps bits 0 and 4. For i = 16 the result is 16, so the first argument is
    // false and, with bit 0 clear, the body may skip. For i = 17 the result is 17, which differs
    // from 16, so the body runs.
    if (composer.shouldExecute(i and 0x11 != 16, i and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-111863298, i, -1,
            "ca.dalrilio.android.ui.ComposableSingletons\$GlisserKt.lambda\$-111863298.<anonymous> (Glisser.kt:260)")
      }
      Text(
        text = t("Supprimer"),
        color = P.Danger,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1817068928`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1817068928, false) { scope: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer,
        "C262@11488L35:Glisser.kt#ki9owb")
    if (composer.shouldExecute(i and 0x11 != 16, i and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1817068928, i, -1,
            "ca.dalrilio.android.ui.ComposableSingletons\$GlisserKt.lambda\$1817068928.<anonymous> (Glisser.kt:262)")
      }
      Text(
        text = t("Annuler"),
        color = P.Texte,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Unscoped title slot whose mask is 3: i = 2 gives 2 and allows a skip, while i = 3 gives 3 and
   * makes the Text be emitted.
   */
  internal val `lambda$_1429438779`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1429438779, false) { it: Composer, i: Int ->
    sourceInformation(it,
        "C248@10974L59:Glisser.kt#ki9owb")
    if (it.shouldExecute(i and 3 != 2, i and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1429438779, i, -1,
            "ca.dalrilio.android.ui.ComposableSingletons\$GlisserKt.lambda\$-1429438779.<anonymous> (Glisser.kt:248)")
      }
      Text(
        text = t("Supprimer la conversation ?"),
        color = P.TexteFort,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
