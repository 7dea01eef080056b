/*
 * Draws the week that starts at etat.lundi. A header row holds two arrows that step one week back
 * or forward, and a link returns to the current week whenever another week is shown. Below that
 * come seven day cards, Monday to Sunday, each listing that day's moments and the challenges
 * checked off that day, then the full list of challenges. The screen keeps no state of its own:
 * each tap calls into AppEtat, and the view is rebuilt from whatever etat then exposes.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import com.evvitor.semainier.data.Moment

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun EcranSemaine(etat: AppEtat) {
    // Sunday is six days after lundi. The range label takes the day numbers from both ends but the
    // month only from Sunday, so a week that starts on 28 April reads "28–4" followed by May's
    // short name.
    val dimanche = etat.lundi.plusDays(6)
    val fmtMois = DateTimeFormatter.ofPattern("MMM", Locale.FRENCH)
    // The "EEEE d" pattern gives the full weekday name and then the day number; French weekday
    // names come out in lowercase.
    val fmtJour = DateTimeFormatter.ofPattern("EEEE d", Locale.FRENCH)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ── Navigation semaine ───────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Fleche("‹") { etat.semainePrecedente() }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // with(DayOfWeek.MONDAY) moves today back or forward to the Monday of the same ISO
                // week. This test can only succeed when etat.lundi is itself a Monday.
                val titre = if (etat.lundi == LocalDate.now().with(DayOfWeek.MONDAY))
                    "CETTE SEMAINE" else "SEMAINE DU"
                Text(titre, fontSize = 10.sp, letterSpacing = 0.8.sp, color = Teintes.encrePale)
                Text(
                    "${etat.lundi.dayOfMonth}–${dimanche.dayOfMonth} ${dimanche.format(fmtMois)}",
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Teintes.encre,
                )
            }
            Fleche("›") { etat.semaineSuivante() }
        }
        // This is the same test as the title above, so the link back appears exactly when the
        // title reads "SEMAINE DU".
        if (etat.lundi != LocalDate.now().with(DayOfWeek.MONDAY)) {
            Text(
                "revenir à cette semaine",
                color = Teintes.ambreEncre,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { etat.semaineCourante() },
            )
        }

        // ── Jours ────────────────────────────────────────────────────
        for (decalage in 0..6) {
            val jour = etat.lundi.plusDays(decalage.toLong())
            // A moment belongs to the day on which it starts. One that starts at 23h30 and runs
            // past midnight is listed only on its starting day.
            val momentsDuJour = etat.semaine.filter { it.debut.toLocalDate() == jour }
            val pointagesDuJour = etat.pointagesSemaine.filter { it.faitLe == jour }
            // LocalDate.now() is read again on each recomposition, so the highlight moves once the
            // date changes and the screen is redrawn.
            val estAujourdhui = jour == LocalDate.now()

            // The card gets zero padding so the coloured day header can fill it from edge to edge.
            // The rows inside supply their own padding.
            Carte(padding = PaddingValues(0.dp)) {
                // En-tête du jour
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (estAujourdhui) Teintes.ambrePale else Teintes.gris)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first letter is capitalised because the French formatter returns a
                    // lowercase weekday name.
                    Text(
                        jour.format(fmtJour).replaceFirstChar { it.uppercase() },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (estAujourdhui) Teintes.ambreEncre else Teintes.encreDouce,
                    )
                    // The moment form opens with this day set and no uuid, meaning a new moment
                    // for that date.
                    Text(
                        "+ ajouter",
                        modifier = Modifier.clickable { etat.aller(Ecran.FormMoment(jour = jour)) },
                        color = Teintes.ambreEncre,
                        fontSize = 12.sp,
                    )
                }

                // The placeholder shows only when both lists are empty. A day with checked
                // challenges but no moments gets no placeholder.
                if (momentsDuJour.isEmpty() && pointagesDuJour.isEmpty()) {
                    Text(
                        "Aucun moment prévu",
                        modifier = Modifier.padding(14.dp),
                        fontSize = 12.sp, color = Teintes.encrePale,
                    )
                }

                // Moments appear in the order they have in etat.semaine, since nothing here sorts
                // them.
                momentsDuJour.forEach { m -> LigneMoment(etat, m) }

                // Défis faits
                if (pointagesDuJour.isNotEmpty()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pointagesDuJour.forEach { p ->
                            val d = etat.defis.firstOrNull { it.uuid == p.defiUuid } ?: return@forEach
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Teintes.gris)
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text("${d.emoji} ${d.titre}", fontSize = 11.sp, color = Teintes.encreDouce)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        SousTitre("Défis")
        // This list covers every challenge in etat.defis and does not depend on the week shown.
        etat.defis.forEach { d -> LigneDefi(etat, d) }
    }
}

/**
 * Builds one tappable row for a moment: start time, title, who takes part and duration, plus a
 * status badge. Tapping the row opens the form for this moment by its uuid.
 */
@Composable
private fun LigneMoment(etat: AppEtat, m: Moment) {
    // The hour has no leading zero, is followed by a literal h, and the minutes take two digits,
    // so 9:05 becomes "9h05".
    val heure = m.debut.format(DateTimeFormatter.ofPattern("H'h'mm"))
    // Names follow the order of etat.enfants, not of m.enfants. A uuid with no matching child adds
    // nothing.
    val nomsEnfants = etat.enfants
        .filter { it.uuid in m.enfants }
        .joinToString(" + ") { it.prenom }
    // The activity is looked up only when activiteId is set. With no id, or no matching activity,
    // the heart emoji is used below.
    val activite = m.activiteId?.let { etat.activite(it) }

    Row(
        Modifier
            .fillMaxWidth()
            .clickable { etat.aller(Ecran.FormMoment(uuid = m.uuid)) }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(heure, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Teintes.encreDouce)
        Column(Modifier.weight(1f)) {
            Text("${activite?.emoji ?: "❤️"} ${m.titre}", fontSize = 14.sp, color = Teintes.encre)
            // An empty name list, whether no children were chosen or none matched, reads "toute la
            // famille".
            val qui = nomsEnfants.ifEmpty { "toute la famille" }
            Text(
                buildString {
                    append("$qui · ${m.minutes} min")
                    // The feeling emoji is added only when ressentiEmoji() returns a value.
                    m.ressentiEmoji()?.let { append(" · $it") }
                },
                fontSize = 11.sp, color = Teintes.encrePale,
            )
        }
        when {
            // The first true branch wins, so the order sets priority: done, then in progress, then
            // skipped, then missed, and "commencer" otherwise.
            m.estFait -> Etiquette("vécu", Teintes.vertPale, Teintes.vertEncre)
            // The in-progress badge opens the EnCours screen for this moment instead of the form.
            m.estEnCours -> Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Teintes.nuitProfonde)
                    .clickable { etat.aller(Ecran.EnCours(m.uuid)) }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text("en cours", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            // The status is checked against the raw string "skipped".
            m.statut == "skipped" -> Text("reporté", fontSize = 10.sp, color = Teintes.encrePale)
            m.estManque -> Etiquette("à replacer", Teintes.gris, Teintes.encreDouce)
            else -> Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Teintes.ambre)
                    .clickable { etat.demarrer(m) }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // The start badge calls etat.demarrer(m) directly, and the screen opens nothing
                // itself.
                Text("commencer", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Teintes.nuitProfonde)
            }
        }
    }
}

/**
 * A rounded label that cannot be tapped, with its background and text colours passed in by the
 * caller.
 */
@Composable
private fun Etiquette(texte: String, fond: Color, encre: Color) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(fond)
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) { Text(texte, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = encre) }
}

/**
 * A 40 dp rounded square that shows one sign. Tapping anywhere in it runs action.
 */
@Composable
private fun Fleche(signe: String, action: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Teintes.carte)
            .clickable { action() },
        contentAlignment = Alignment.Center,
    ) { Text(signe, fontSize = 20.sp, color = Teintes.encreDouce) }
}
