/*
 * Supplies two composable lambdas, each built once with composableLambdaInstance and kept as a
 * singleton field: a back-arrow Icon with a translated description, and a row-scoped cancel Text.
 * Each one checks its changed bitmask through shouldExecute and draws between traceEventStart and
 * traceEventEnd only while a trace is running. Otherwise it calls skipToGroupEnd and keeps what it
 * emitted before.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ca.dalrilio.android.t

// Cached composable lambdas for the back icon and cancel button in GroupesAutoUi.kt.
object `ComposableSingletons$GroupesAutoUiKt` {
  internal val `lambda$1944135557`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1944135557, false) { it: Composer, i: Int ->
    sourceInformation(it,
        "C168@7567L74:GroupesAutoUi.kt#ki9owb")
    // Mask 3 keeps the two low bits. When they hold 2, the composer may skip the Icon; any other
    // value makes it draw.
    if (it.shouldExecute(i and 3 != 2, i and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1944135557, i, -1,
            "ca.dalrilio.android.ui.ComposableSingletons\$GroupesAutoUiKt.lambda\$1944135557.<anonymous> (GroupesAutoUi.kt:168)")
      }
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = t("Retour"),
        tint = P.TexteFort,
      )
      // The end event is emitted under the same tracing check as the start, so every start has a
      // matching end.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_840086150`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-840086150, false) { scope: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer,
        "C229@10886L35:GroupesAutoUi.kt#ki9owb")
    // The row-scoped lambda uses mask 0x11: i = 16 yields 16 and permits a skip, while i = 1
    // yields 1 and runs the body.
    if (composer.shouldExecute(i and 0x11 != 16, i and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-840086150, i, -1,
            "ca.dalrilio.android.ui.ComposableSingletons\$GroupesAutoUiKt.lambda\$-840086150.<anonymous> (GroupesAutoUi.kt:229)")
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
}
