/*
 * Supplies three shared composable lambdas for QuoiDeNeuf.kt: a button label, a row that turns
 * contacts' notes on or off, and a slot holding SelecteurServicesNotes. The row reads its state
 * from Marques.notesContacts and writes changes through Marques.choisirNotesContacts. A tap on the
 * whole row and a flip of the Interrupteur switch therefore change the same setting.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Marques
import ca.dalrilio.android.t

// Contents used by QuoiDeNeuf.kt, created once and shared.
internal object `ComposableSingletons$QuoiDeNeufKt` {
    /**
     * No colour is passed here, unlike the labels in ComposableSingletonsPrive, so Text uses its
     * default colour.
     */
    internal val `lambda$_255662513` = composableLambdaInstance(-255662513, false, @Composable { scope: RowScope ->
        Text(text = t("Publier"))
    })

    // Row toggling the display of contacts' notes.
    internal val `lambda$720198019` = composableLambdaInstance(720198019, false, @Composable { scope: ColumnScope ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { Marques.choisirNotesContacts(!Marques.notesContacts) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the spacer and the switch.
            // Long descriptions then wrap instead of pushing the switch off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = t("Afficher les notes de mes contacts"),
                    color = P.texteFort,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = t("Les notes Instagram, en petite bulle au-dessus des avatars du Head."),
                    color = P.textePale,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch passes its new value straight through, while a row click negates the
            // current value. Both paths end in choisirNotesContacts.
            Interrupteur(Marques.notesContacts) { b ->
                Marques.choisirNotesContacts(b)
            }
        }
    })

    /**
     * Puts SelecteurServicesNotes in a ColumnScope lambda so it can fill a column slot. The scope
     * parameter is not used.
     */
    internal val `lambda$_2115349045` = composableLambdaInstance(-2115349045, false, @Composable { scope: ColumnScope ->
        SelecteurServicesNotes()
    })
}
