/*
 * Builds the Compose screens for writing a short status note, publishing it to several connected
 * services, choosing which services receive it, and turning on notes that follow the music being
 * played. BulleQuoiDeNeuf reads the current note, the chosen services and each service's publish
 * result from Notes, and it calls Notes.publier or Notes.effacer. SelecteurServicesNotes reads and
 * writes the service selection kept in Marques, and it is built from LigneRepliable and
 * CaseCochee. SectionQuoiDeNeuf stacks the bubble, the music switch with its format choice
 * (Musique, Marques) and the selector inside Groupe blocks. Apart from the draft text and the open
 * flag, all state lives in those shared objects and is read again on each recomposition.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Musique
import ca.dalrilio.android.Notes
import ca.dalrilio.android.Service
import ca.dalrilio.android.basculerNotesService
import ca.dalrilio.android.longueurNote
import ca.dalrilio.android.t

/** La bulle « Quoi de neuf ? » : la note actuelle, le champ pour en publier
 *  une nouvelle et le statut de chaque service. */
@Composable
fun BulleQuoiDeNeuf() {
  // Null when there is no note yet. It decides which branch is drawn below and whether Effacer is
  // enabled.
  val moi = Notes.actuelle()

  // rememberSaveable keeps the draft across configuration changes. It is cleared only after a
  // publish that returns a non-empty value.
  var texte by rememberSaveable { mutableStateOf("") }
  val choisis = Notes.choisis()
  // The limit is computed from the chosen services, so changing the selection changes the
  // remaining count shown below.
  val limite = Notes.limite(choisis)
  // Counted on the trimmed text with longueurNote, not String.length, so outer spaces are free.
  // Example: with a limit of 60 and "  salut ", if longueurNote gives 5 for "salut", reste is 55.
  // A negative value means the text is over the limit.
  val reste = limite - longueurNote(texte.trim())
  // True while any service is still publishing. Both buttons use it so no second publish or clear
  // starts while one is running.
  val enCours = Notes.resultats.values.any { it.enCours }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 6.dp)
      .clip(forme(20.dp))
      .background(P.carte)
      .border(1.dp, P.bordCarte, forme(20.dp))
      .padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(t("Quoi de neuf ?"), color = P.texteFort, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    if (moi != null) {
      Box(
        modifier = Modifier
          .clip(forme(16.dp))
          .background(P.surface)
          .border(1.dp, P.bordBulle, forme(16.dp))
          .padding(horizontal = 12.dp, vertical = 8.dp),
      ) { Text(moi.text, color = P.texteFort, fontSize = 15.sp) }
      // A note whose source is "musique" was written by the music feature, so the user is told it
      // overrides a typed note.
      if (moi.source == "musique") {
        Text(
          t("🎵 La musique remplace ta note pendant que tu écoutes"),
          color = P.textePale, fontSize = 12.sp,
        )
      }
    } else {
      Text(
        t("Aucune note pour l'instant."),
        color = P.textePale, fontSize = 13.sp,
      )
    }
    // Bordure de danger quand le texte dépasse la limite.
    val champ = Modifier.fillMaxWidth().champSurface()
    // The danger border is added only when reste is below zero. The padding comes after it, so the
    // border wraps the whole field, including its inner spacing.
    Box(
      modifier = (if (reste < 0) champ.border(1.dp, P.danger, formeChamp) else champ)
        .padding(horizontal = 16.dp, vertical = 11.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      // The placeholder sits under the field in the same Box. It depends on isEmpty, not isBlank,
      // so a single space hides it.
      if (texte.isEmpty()) {
        Text(
          t("Partage une pensée…"), color = P.textePale,
          fontSize = 15.sp, maxLines = 1,
        )
      }
      // maxLines only limits the visible height. The length limit is enforced only through reste,
      // which disables Publier.
      BasicTextField(
        value = texte,
        onValueChange = { texte = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
          color = P.texteFort, fontSize = 15.sp,
          fontFamily = P.police,
        ),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        maxLines = 3,
        cursorBrush = SolidColor(P.accent),
      )
    }
    // With no service chosen the count has no meaning, so a message replaces it. A negative count
    // is shown in the danger color.
    Text(
      text = if (choisis.isEmpty())
        t("Aucun service compatible connecté.")
      else "$reste " + t("caractères restants"),
      modifier = Modifier.padding(horizontal = 16.dp),
      color = if (reste < 0) P.danger else P.textePale, fontSize = 12.sp,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // Publish needs all four: nothing running, at least one service, non-blank text and reste at
      // or above zero. If publier returns an empty value the draft is kept, so the user can try
      // again.
      Button(
        onClick = { if (Notes.publier(texte).isNotEmpty()) texte = "" },
        enabled = !enCours && choisis.isNotEmpty()
          && texte.isNotBlank() && reste >= 0,
        shape = formeBouton,
        colors = ButtonDefaults.buttonColors(
          containerColor = P.accentPlein, contentColor = P.surAccent,
        ),
      ) { Text(t("Publier")) }
      // Clearing needs an existing note. The label turns pale when there is none.
      TextButton(
        onClick = { Notes.effacer() }, enabled = !enCours && moi != null,
        shape = formeBouton,
      ) { Text(t("Effacer"), color = if (moi != null) P.danger else P.textePale) }
    }
    // Un statut par service publié, dans l'ordre d'affichage.
    Notes.resultats.toList().sortedBy { it.first.ordinal }.forEach { (service, resultat) ->
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        LogoService(service, taille = 16.dp)
        // The in-progress check comes first. A finished result with a null erreur counts as
        // success and gets a check mark; any other result shows its error text in red. The rows
        // are sorted by Service ordinal, so their order is stable whatever order the results
        // arrived in.
        when {
          resultat.enCours -> Text(
            "${service.court} : "
              + t("publication…"),
            color = P.textePale, fontSize = 13.sp,
          )
          resultat.erreur == null -> {
            Text(service.court, color = P.texte, fontSize = 13.sp)
            Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = P.succes)
          }
          else -> Text(
            "${service.court} : ${resultat.erreur}",
            color = P.danger, fontSize = 13.sp,
          )
        }
      }
    }
  }
}

/** Nom court de la sélection, pour le résumé du menu. */
private fun nomSelection(): String {
  // The single-element list ["tout"] is the stored form of "every service".
  val cles = Marques.notesServices
  if (cles == listOf("tout")) return t("Tout")
  // A key that Service.deCle does not know is shown with its first letter in uppercase, for
  // example "signal" becomes "Signal". An empty list also reads as Tout.
  return cles.map { cle -> Service.deCle(cle)?.court
    ?: cle.replaceFirstChar { it.uppercase() } }
    .joinToString(", ").ifEmpty { t("Tout") }
}

/** Choix des services où publier la note : « Tout » d'abord, puis les
 *  services compatibles un par un, avec pour Instagram le choix de
 *  l'audience quand il est sélectionné. */
@Composable
fun SelecteurServicesNotes(marge: Dp = 16.dp) {
  // Whether the list is expanded; rememberSaveable keeps it across configuration changes.
  var ouvert by rememberSaveable { mutableStateOf(false) }
  val compatibles = Notes.compatibles()
  val cles = Marques.notesServices
  // True only for exactly ["tout"]. A list that holds "tout" beside other keys does not count.
  val tout = cles == listOf("tout")
  Column(modifier = Modifier.fillMaxWidth()) {
    LigneRepliable(
      titre = "${t("Publier sur :")} ${nomSelection()}",
      ouvert = ouvert, marge = marge,
      basculer = { ouvert = !ouvert },
    )
    if (ouvert) {
      // Tapping Tout always stores ["tout"], so tapping it again while it is checked does not
      // uncheck it.
      CaseCochee(
        titre = t("Tout"),
        detail = t("Tous les services compatibles connectés, et ceux à venir"),
        coche = tout, marge = marge,
        basculer = { Marques.choisirNotesServices(listOf("tout")) },
      )
      if (compatibles.isEmpty()) {
        Text(
          t("Aucun service compatible connecté (Instagram, Messenger, WhatsApp, Telegram, Bluesky…)."),
          modifier = Modifier.padding(horizontal = marge + 34.dp, vertical = 4.dp),
          color = P.textePale, fontSize = 13.sp,
        )
      }
      // The hint text is keyed on service.cle. Keys that match no case get an empty string, and
      // CaseCochee then leaves out the detail line.
      compatibles.forEach { service ->
        val detail = when (service.cle) {
          "messenger", "instagram" -> t("Note, 60 caractères, 24 h")
          "whatsapp" -> t("Remplace « Infos » pendant 24 h")
          "discord" -> t("Statut personnalisé")
          "bluesky" -> t("Remplace la description du profil")
          "telegram" -> t("Remplace la bio, 70 caractères")
          else -> ""
        }
        // In Tout mode every compatible service shows as checked. A tap stores whatever list
        // basculerNotesService returns from the current keys, the tapped key and all compatible
        // keys.
        CaseCochee(
          titre = service.court,
          detail = detail,
          coche = tout || service.cle in cles,
          marge = marge,
          logo = service,
          basculer = {
            Marques.choisirNotesServices(
              basculerNotesService(cles, service.cle, compatibles.map { it.cle }),
            )
          },
        )
      }
      // The audience choice appears only when Instagram is compatible and would get the note,
      // either by name or through Tout.
      if (Service.INSTAGRAM in compatibles
        && (tout || "instagram" in cles)
      ) {
        Text(
          t("Audience Instagram"), modifier = Modifier.padding(start = marge, top = 6.dp),
          color = P.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        Row(
          modifier = Modifier.padding(horizontal = marge),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The numbers 0 and 1 are the values passed to Notes.choisirAudience. The pill equal to
          // Notes.audience is drawn filled.
          listOf(
            0 to t("Abonnés mutuels"),
            1 to t("Amis proches"),
          ).forEach { (valeur, titre) ->
            val choisi = Notes.audience == valeur
            Box(
              Modifier
                .clip(formePilule)
                .background(if (choisi) P.accentPlein else P.surface)
                .border(1.dp, if (choisi) P.accentPlein else P.bordCarte, formePilule)
                .clickable { Notes.choisirAudience(valeur) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text(titre, color = if (choisi) P.surAccent else P.texte, fontSize = 13.sp) }
          }
        }
      }
    }
  }
}

/** Ligne repliable : un appui n'importe où dessus ouvre ou ferme ce qu'il y a
 *  dessous. */
@Composable
fun LigneRepliable(
  titre: String, ouvert: Boolean, marge: Dp = 16.dp,
  basculer: () -> Unit,
) {
    // clickable is placed before padding, so the whole padded row responds to a tap, not just the
    // text.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = basculer)
        .padding(horizontal = marge, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight with fill = false lets a long title shrink and end in an ellipsis, while the arrow
      // stays right beside it instead of being pushed to the far edge.
      Text(
        titre, modifier = Modifier.weight(1f, fill = false),
        color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.width(6.dp))
      Text(
        if (ouvert) "▾" else "▸",
        color = P.textePale, fontSize = 15.sp,
      )
    }
}

/** Une case à cocher : la coche, le logo du service s'il y en a un, un titre
 *  et son détail. */
@Composable
private fun CaseCochee(
  titre: String, detail: String, coche: Boolean, marge: Dp,
  logo: Service? = null, basculer: () -> Unit,
) {
  // As in LigneRepliable, the click area covers the padding, so the full row toggles.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = basculer)
      .padding(horizontal = marge, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // P.carre switches the box to square corners. Otherwise it is slightly rounded.
    val formeCase = if (P.carre) RectangleShape else forme(5.dp)
    Box(
      modifier = Modifier
        .size(20.dp)
        .clip(formeCase)
        .background(if (coche) P.accentPlein else P.surface)
        .border(2.dp, if (coche) P.accentPlein else P.textePale, formeCase),
      contentAlignment = Alignment.Center,
    ) {
      // When checked, the fill and the border are both the accent color, so the box reads as solid
      // with the check mark on top.
      if (coche) Icon(Icons.Filled.Check, null, Modifier.size(15.dp),
        tint = P.surAccent)
    }
    Spacer(Modifier.width(14.dp))
    if (logo != null) {
      LogoService(logo, taille = 20.dp)
      Spacer(Modifier.width(8.dp))
    }
    // weight(1f) gives the text whatever width is left after the box, the spacers and the optional
    // logo.
    Column(modifier = Modifier.weight(1f)) {
      Text(titre, color = P.texteFort, fontSize = 15.sp)
      if (detail.isNotEmpty()) {
        Text(detail, color = P.textePale, fontSize = 12.sp)
      }
    }
  }
}

/**
 * Builds the whole section as three Groupe blocks in order: the note bubble, the music sharing
 * switch with its format options, and the service selector.
 */
@Composable
fun SectionQuoiDeNeuf() {
  // The context is read during composition because LocalContext is only readable there. The click
  // lambdas below use it later.
  val contexte = LocalContext.current
  Groupe { BulleQuoiDeNeuf() }

  // Musique : l'interrupteur et le format de la note.
  val actifIci = Musique.actifIci()
  // A non-empty Marques.notesMusique that is not active on this device means another device has
  // it. The text shows that value and explains that turning it on here takes it over.
  val actifAilleurs = Marques.notesMusique.isNotEmpty() && !actifIci
  Groupe {
    // The row tap and the switch both call Musique.activer. The row passes the opposite of the
    // current state, and the switch passes its new value.
    Row(
      modifier = Modifier.fillMaxWidth()
        .clickable { Musique.activer(!actifIci) }
        .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(t("Partager ce que j'écoute sur Spotify"),
          color = P.texteFort, fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold)
        Text(
          if (actifAilleurs)
            "${t("Activé sur")} ${Marques.notesMusique}. " + t("L'activer ici le reprend.")
          else t("Ta note devient ce que tu écoutes, au plus une fois par 15 minutes. " +
              "Un seul appareil publie."),
          color = P.textePale, fontSize = 13.sp)
      }
      Spacer(Modifier.width(12.dp))
      Interrupteur(actifIci, changer = { Musique.activer(it) })
    }

    if (actifIci) {
      // L'accès aux notifications permet de savoir ce que joue Spotify ; il
      // est relu quand le service d'écoute se branche ou se débranche.
      val branche = Musique.branche
      // remember keyed on branche caches the permission check, so the system is asked once for
      // each value of branche instead of on every recomposition.
      val accesAccorde = remember(branche) { Musique.accesAccorde(contexte) }
      if (!accesAccorde) {
        Column(
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Text(
            t("Pour savoir ce que joue Spotify, Android demande l'accès aux notifications pour Dalrilio. " +
              "Dalrilio n'y lit aucune notification : seulement le titre et l'artiste de Spotify, sur ce téléphone."),
            color = P.averti, fontSize = 13.sp,
          )
          // Opens the system access screen through Musique.ouvrirAcces with the context captured
          // above.
          BoutonAccent(t("Autoriser l'accès")) {
            Musique.ouvrirAcces(contexte)
          }
        }
      }

      // Each Triple holds the stored key, the label and an example. A tap stores the key, and the
      // option whose key equals notesMusiqueFormat is shown selected; if the stored value matches
      // none, no option is selected.
      listOf(
        Triple("artiste", t("Artiste ou émission"), t("« 🎵 Écoute Daft Punk »")),
        Triple("genre", t("Genre"), t("Le genre est trouvé sur MusicBrainz à partir du nom de l'artiste.")),
        Triple("titre", t("Titre de la chanson"), t("« 🎵 Titre — Artiste »")),
      ).forEach { (cle, titre, exemple) ->
        val choisi = Marques.notesMusiqueFormat == cle
        Row(
          modifier = Modifier.fillMaxWidth()
            .clickable { Marques.choisirNotesMusiqueFormat(cle) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Uses the same P.carre switch as the check boxes. A 10 dp dot inside the 20 dp ring
          // marks the chosen option.
          val formeRadio = if (P.carre) RectangleShape else formeRonde
          Box(
            Modifier.size(20.dp).clip(formeRadio)
              .border(2.dp, if (choisi) P.accent else P.textePale, formeRadio),
            contentAlignment = Alignment.Center,
          ) {
            if (choisi) Box(Modifier.size(10.dp).clip(formeRadio).background(P.accent))
          }
          Spacer(Modifier.width(14.dp))
          Column(Modifier.weight(1f)) {
            Text(titre, color = P.texteFort, fontSize = 15.sp)
            Text(exemple, color = P.textePale, fontSize = 12.sp)
          }
        }
      }
    }
  }
  // Afficher ou non les notes des contacts : la rangée et l'interrupteur écrivent le même réglage.
  Groupe {
    Row(
      modifier = Modifier.fillMaxWidth()
        .clickable { Marques.choisirNotesContacts(!Marques.notesContacts) }
        .padding(horizontal = 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(t("Afficher les notes de mes contacts"), color = P.texteFort, fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold)
        Text(t("Les notes Instagram, en petite bulle au-dessus des avatars du Head."),
          color = P.textePale, fontSize = 13.sp)
      }
      Spacer(Modifier.width(12.dp))
      Interrupteur(Marques.notesContacts) { Marques.choisirNotesContacts(it) }
    }
  }
  // The selector is always shown, whether or not music sharing is on.
  Groupe { SelecteurServicesNotes() }
}

/** Petite bulle de note : au plus deux lignes centrées, dans une largeur
 *  maximale. */
@Composable
fun BulleNoteHead(
  texte: String, largeur: Dp, police: TextUnit,
  modifier: Modifier = Modifier,
) {
  // widthIn caps the width only, so short text gives a narrower bubble.
  Box(
    modifier = modifier
      .widthIn(max = largeur)
      .clip(forme(10.dp))
      .background(P.carte)
      .border(1.dp, P.bordCarte, forme(10.dp))
      .padding(horizontal = 6.dp, vertical = 2.dp),
  ) {
    // lineHeight is 1.1 times the font size to keep the two lines tight: a police of 10.sp gives
    // 11.sp lines. Text beyond two lines ends in an ellipsis.
    Text(
      texte, color = P.texteFort, fontSize = police,
      textAlign = TextAlign.Center, lineHeight = police * 1.1f,
      overflow = TextOverflow.Ellipsis, maxLines = 2,
    )
  }
}
