/*
 * Holds fixed composable lambdas that emit the labels, titles and the empty-list message of a spam
 * conversation screen. Each is stored once as a val, so callers pass the same instance on every
 * recomposition. RowScope lambdas fill row-shaped button content slots, and every shown string
 * passes through t first.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.t

object ComposableSingletonsSpamUi {

	internal val `lambda$-1234149709`: @Composable RowScope.() -> Unit = {
		Text(text = t("Annuler"), color = P.texte)
	}
	/**
	 * The empty-state message is padded 16 dp and set at 14 sp in P.textePale.
	 */
	internal val `lambda$1303769333`: @Composable ColumnScope.() -> Unit = {
		Text(
			text = t(
				"Aucune conversation marquée comme spam. « Marquer comme spam » est dans le menu d'une conversation, sous « Classer… »."
			),
			modifier = Modifier.padding(16.dp),
			color = P.textePale,
			fontSize = 14.sp
		)
	}
	internal val `lambda$-1281197325`: @Composable RowScope.() -> Unit = {
		Text(text = t("Tout vider"), color = P.danger)
	}
	/**
	 * An 18 dp icon, then a 6 dp spacer, keeps a gap before the label in the row. The icon has no
	 * content description because the text beside it names the action.
	 */
	internal val `lambda$-1206243637`: @Composable RowScope.() -> Unit = {
		Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = P.accent)
		Spacer(modifier = Modifier.width(6.dp))
		Text(text = t("Ce n'est pas du spam"), color = P.accent)
	}
	/**
	 * Uses the same icon, spacer and label layout as the lambda above, tinted P.danger.
	 */
	internal val `lambda$-128471002`: @Composable RowScope.() -> Unit = {
		Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = P.danger)
		Spacer(modifier = Modifier.width(6.dp))
		Text(text = t("Supprimer"), color = P.danger)
	}
	internal val `lambda$1736900520`: @Composable () -> Unit = {
		Text(text = t("Supprimer la conversation ?"), color = P.texteFort)
	}
	internal val `lambda$-197093983`: @Composable RowScope.() -> Unit = {
		Text(text = t("Supprimer"), color = P.danger)
	}
	/**
	 * Matching "Annuler", "Tout vider" and "Supprimer" lambdas are separate instances, so each
	 * call site keeps its own.
	 */
	internal val `lambda$-353074525`: @Composable RowScope.() -> Unit = {
		Text(text = t("Annuler"), color = P.texte)
	}
	internal val `lambda$-2061688347`: @Composable RowScope.() -> Unit = {
		Text(text = t("Tout vider"), color = P.danger)
	}
	internal val `lambda$366570275`: @Composable RowScope.() -> Unit = {
		Text(text = t("Annuler"), color = P.texte)
	}
}
