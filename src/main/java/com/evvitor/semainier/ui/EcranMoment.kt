/*
 * Compose form that creates a scheduled moment or edits an existing one. It looks up the edited
 * moment from params.uuid and the activity from params or from that moment, then seeds remembered
 * local state from them. The date and time pickers and the chips change only that local state.
 * Nothing reaches etat until the primary button calls enregistrerMoment or the delete button calls
 * supprimerMoment.
 */
package com.evvitor.semainier.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Réservation d'un moment : créer une occurrence ou en modifier une existante. */
@Composable
fun EcranMoment(etat: AppEtat, params: Ecran.FormMoment) {
    val ctx = LocalContext.current
    // A null moment means creation mode, and every later "moment != null" check picks between
    // editing and creating.
    val moment = params.uuid?.let { etat.moment(it) }
    // An activity given in params takes precedence over the one stored on the edited moment.
    val activiteId = params.activiteId ?: moment?.activiteId
    val activite = activiteId?.let { etat.activite(it) }

    // Suggestion de départ : dans ~30 min, calée sur l'heure ou la demi-heure.
    val suggestion = remember {
        val t = LocalDateTime.now().plusMinutes(30).withSecond(0).withNano(0)
        // Worked example: at 14:10 the time plus 30 minutes is 14:40, which rounds down to 14:30.
        // At 14:45 it is 15:15, which becomes 15:00.
        if (t.minute >= 30) t.withMinute(30) else t.withMinute(0)
    }

    // remember has no keys, so these initial values are computed once. A later change to the
    // moment in etat does not refresh the fields. Each field takes the moment first, then the
    // activity, then a default.
    var titre by remember { mutableStateOf(moment?.titre ?: activite?.nom ?: "") }
    var lieu by remember { mutableStateOf(moment?.lieu ?: "") }
    var commentaire by remember { mutableStateOf(moment?.description ?: activite?.description ?: "") }
    // The start date comes from the moment's start, then from params.jour, then from the
    // suggestion's date.
    var date by remember { mutableStateOf(moment?.debut?.toLocalDate() ?: params.jour ?: suggestion.toLocalDate()) }
    var heureDebut by remember { mutableStateOf(moment?.debut?.toLocalTime() ?: suggestion.toLocalTime()) }
    var duree by remember { mutableStateOf(moment?.dureePrevue ?: activite?.duree ?: 30) }
    // Par défaut, tous les enfants.
    var enfants by remember { mutableStateOf((moment?.enfants ?: etat.enfants.map { it.uuid }).toSet()) }

    // Adding the current duration keeps a non-standard value selectable, and distinct removes the
    // duplicate when it is already listed. For example, 50 gives [15, 30, 45, 50, 60, 90, 120].
    val dureesPossibles = (listOf(15, 30, 45, 60, 90, 120) + duree).distinct().sorted()

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = Teintes.encrePale, fontSize = 26.sp,
                modifier = Modifier.padding(end = 12.dp).clickable { etat.aller(Ecran.Semaine) })
            Titre(if (moment != null) "Modifier le moment" else "Nouveau moment")
        }

        if (activite != null) {
            Carte(fond = Teintes.ambrePale) {
                Text("${activite.emoji} D'après l'activité ${activite.nom}", color = Teintes.ambreEncre, fontSize = 13.sp)
            }
        }

        Champ(titre, "Ce qu'on fait", onChange = { titre = it })

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BoutonDiscret(
                date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)),
                modifier = Modifier.weight(1f),
            ) {
                // The Android date dialog counts months from zero, so March is 2 there and 3 in
                // LocalDate. That is why the code adds 1 here and subtracts 1 below.
                DatePickerDialog(ctx, { _, a, mo, j -> date = LocalDate.of(a, mo + 1, j) },
                    date.year, date.monthValue - 1, date.dayOfMonth).show()
            }
            BoutonDiscret(
                heureDebut.format(DateTimeFormatter.ofPattern("H'h'mm")),
                modifier = Modifier.weight(1f),
            ) {
                // The true argument selects 24-hour mode, matching the H'h'mm label, such as 9h05.
                TimePickerDialog(ctx, { _, h, mi -> heureDebut = LocalTime.of(h, mi) },
                    heureDebut.hour, heureDebut.minute, true).show()
            }
        }

        Column {
            SousTitre("Durée prévue")
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (d in dureesPossibles) {
                    // The function name is fully qualified because the local duree state variable
                    // shadows the formatting function of the same name.
                    Pastille(com.evvitor.semainier.ui.duree(d), selected = duree == d) { duree = d }
                }
            }
        }

        Column {
            SousTitre("Avec qui")
            Spacer(Modifier.height(6.dp))
            if (etat.enfants.isEmpty()) {
                Text("Aucun enfant enregistré — ajoutez-les dans « Famille ».",
                    color = Teintes.encrePale, fontSize = 12.sp)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (enfant in etat.enfants) {
                        Pastille("${enfant.avatar} ${enfant.prenom}", selected = enfant.uuid in enfants) {
                            // Tapping a chip toggles the child's membership, and the Set keeps
                            // each uuid at most once.
                            enfants = if (enfant.uuid in enfants) enfants - enfant.uuid else enfants + enfant.uuid
                        }
                    }
                }
            }
        }

        Champ(lieu, "Lieu (facultatif)", onChange = { lieu = it })
        Champ(commentaire, "Commentaire (facultatif)", onChange = { commentaire = it })

        // The button stays disabled while the title is blank.
        BoutonPrincipal(
            if (moment != null) "Enregistrer" else "Réserver ce moment",
            enabled = titre.isNotBlank(),
        ) {
            // The title is trimmed before saving, but lieu and commentaire are passed as typed.
            // The start time is built from the separately picked date and time.
            etat.enregistrerMoment(
                uuid = moment?.uuid,
                titre = titre.trim(),
                debut = LocalDateTime.of(date, heureDebut),
                dureePrevue = duree,
                lieu = lieu,
                description = commentaire,
                enfants = enfants.toList(),
                activiteId = activite?.id,
            )
        }
        if (moment != null) {
            BoutonDiscret("Supprimer ce moment") { etat.supprimerMoment(moment.uuid) }
        }
    }
}
