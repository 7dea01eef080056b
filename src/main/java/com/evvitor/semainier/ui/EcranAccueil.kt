/*
 * Builds the home screen from the shared AppEtat: a greeting, one main card, a weekly progress
 * card, the weekly challenges and two quick actions. The main card is picked by priority: a moment
 * already running, otherwise the next planned moment, otherwise an empty state offering to add a
 * moment or draw a surprise. Every tap goes back through AppEtat, either navigating with aller to
 * an Ecran destination or calling demarrer, reporter, pointer or surprise. Dates come from
 * LocalDate.now() at each composition, so labels such as "Demain" and the challenge periods follow
 * the device clock.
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
import com.evvitor.semainier.data.Defi
import com.evvitor.semainier.data.Moment

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun EcranAccueil(etat: AppEtat) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            "Bonjour ${etat.prefs.prenom} \uD83D\uDC4B",
            color = Teintes.encre,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        // Copied into local vals so the when branches below can use each one as non-null after its
        // check.
        val enCours = etat.enCours
        val prochain = etat.prochain
        // Branch order matters: a running moment hides the next planned one even when both exist,
        // and the empty state appears only when both are null.
        when {
            enCours != null -> {
                // Moment en cours : retour direct à l'écran du moment.
                Carte(
                    fond = Teintes.nuitProfonde,
                    onClick = { etat.aller(Ecran.EnCours(enCours.uuid)) },
                    padding = PaddingValues(24.dp),
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Moment en cours", color = Teintes.encrePale, fontSize = 12.sp)
                        Text(
                            enCours.titre,
                            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Revenir à l'écran du moment",
                            color = Teintes.ambre, fontSize = 14.sp,
                        )
                    }
                }
            }

            prochain != null -> CarteProchain(etat, prochain)

            else -> {
                Carte(fond = Teintes.carte) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("\uD83D\uDDD3\uFE0F", fontSize = 32.sp)
                        Text("Aucun moment prévu.", color = Teintes.encre, fontWeight = FontWeight.SemiBold)
                        Text(
                            "Réservez-en un, même court. C'est de le poser dans la semaine qui le fait exister.",
                            color = Teintes.encreDouce, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(4.dp))
                        BoutonPrincipal(
                            "+ Ajouter un moment",
                            onClick = { etat.aller(Ecran.FormMoment()) },
                        )
                        // surprise() can return null, and then the tap does nothing; otherwise it
                        // opens the detail screen of the activity it picked.
                        BoutonPrincipal(
                            "\uD83C\uDFB2 Surprenez-nous",
                            fond = Teintes.ambre, contenu = Teintes.ambreEncre,
                            onClick = {
                                etat.surprise()?.let { etat.aller(Ecran.DetailActivite(it.id)) }
                            },
                        )
                    }
                }
            }
        }

        // La semaine
        CarteSemaine(etat)

        // Les défis de la semaine
        val hebdos = etat.defis.filter { it.estHebdo }
        // The whole section, title included, is left out when no challenge is weekly; other
        // challenges are not listed on this screen even though LigneDefi can handle them.
        if (hebdos.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SousTitre("Défis de la semaine")
                for (d in hebdos) LigneDefi(etat, d)
            }
        }

        // Actions rapides
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row width equally whatever their
            // label length.
            BoutonDiscret("+ Un moment", Modifier.weight(1f)) { etat.aller(Ecran.FormMoment()) }
            BoutonPrincipal(
                "\uD83C\uDFB2 Surprise",
                Modifier.weight(1f),
                fond = Teintes.ambre, contenu = Teintes.ambreEncre,
                onClick = {
                    etat.surprise()?.let { etat.aller(Ecran.DetailActivite(it.id)) }
                },
            )
        }
    }
}

@Composable
private fun CarteProchain(etat: AppEtat, moment: Moment) {
    // French full weekday and month names, for example a Wednesday the 4th of June gives "mercredi
    // 4 juin", which the else branch below capitalises to "Mercredi 4 juin".
    val formatEntete = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    val aujourdhui = LocalDate.now()
    val date = moment.debut.toLocalDate()
    // The evening test must come before the plain today test: a moment today at 17:00 shows "Ce
    // soir", one at 16:59 shows "Aujourd'hui". Dates before today or after tomorrow fall through
    // to the full date.
    val jour = when {
        date == aujourdhui && moment.debut.hour >= 17 -> "Ce soir"
        date == aujourdhui -> "Aujourd'hui"
        date == aujourdhui.plusDays(1) -> "Demain"
        else -> moment.debut.format(formatEntete).replaceFirstChar { it.uppercase() }
    }
    // Hour without a leading zero and a literal h, so 9:05 gives "9h05" and 18:30 gives "18h30".
    val heure = moment.debut.format(DateTimeFormatter.ofPattern("H'h'mm"))
    // Keeps the order of etat.enfants and silently drops ids in the moment that match no known
    // child; if none match, the text below shows "toute la famille".
    val enfantsPresents = etat.enfants.filter { moment.enfants.contains(it.uuid) }
    val prenoms = enfantsPresents.joinToString(" + ") { it.prenom }
    // The activity is looked up only when the moment has an id; a missing id or a failed lookup
    // falls back to the heart emoji in the title line.
    val activite = moment.activiteId?.let { etat.activite(it) }

    Carte(fond = Teintes.nuit, padding = PaddingValues(22.dp)) {
        Text("PROCHAIN MOMENT FAMILLE", color = Teintes.encrePale, fontSize = 11.sp, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(6.dp))
        Text("$jour — $heure", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text("${activite?.emoji ?: "❤️"} ${moment.titre}", color = Color.White, fontSize = 18.sp)
        Text(
            if (prenoms.isEmpty()) "toute la famille" else prenoms,
            color = Teintes.bordure, fontSize = 14.sp,
        )
        // The place is appended only when lieu is non-null, so an empty string would still add the
        // pin with nothing after it.
        Text(
            "⏱️ ${moment.dureePrevue} minutes" +
                (if (moment.lieu != null) " · 📍 ${moment.lieu}" else ""),
            color = Teintes.encrePale, fontSize = 13.sp,
        )
        Text("📵 Téléphones posés", color = Teintes.encrePale, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        BoutonPrincipal(
            "COMMENCER NOTRE MOMENT",
            fond = Teintes.ambre, contenu = Teintes.nuitProfonde,
            onClick = { etat.demarrer(moment) },
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Color(Int) reads the value as ARGB, so this is white with a low alpha, a light tint
            // over the dark card behind it.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x22_FFFFFF))
                    .clickable { etat.aller(Ecran.FormMoment(moment.uuid)) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Modifier", color = Teintes.bordure, fontSize = 13.sp) }
            // Unlike Modifier, this button does not navigate; it hands the moment straight to
            // etat.reporter.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x22_FFFFFF))
                    .clickable { etat.reporter(moment) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Pas cette fois", color = Teintes.encrePale, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun CarteSemaine(etat: AppEtat) {
    // Clamping to at least 1 keeps the division below from dividing by zero; a stored goal of 0 is
    // both used and displayed as 1.
    val objectif = etat.prefs.objectifMoments.coerceAtLeast(1)
    // Fraction of the goal already reached, held in 0..1: 2 done out of 3 gives about 0.67, while
    // 5 out of 3 gives 1 and a full bar.
    val progression = (etat.resume.faits.toFloat() / objectif).coerceIn(0f, 1f)
    Carte {
        SousTitre("Cette semaine")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            Text("${etat.resume.faits}", color = Teintes.encre, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // Plural endings are added only above 1, so 0 and 1 stay singular: 1 done and 3
            // planned reads "moment vécu sur 3 prévus".
            Text(
                "moment${if (etat.resume.faits > 1) "s" else ""} vécu${if (etat.resume.faits > 1) "s" else ""} sur ${etat.resume.prevus} prévu${if (etat.resume.prevus <= 1) "" else "s"}",
                color = Teintes.encreDouce, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Grey track with a green fill inside; fillMaxWidth(progression) sizes the fill as that
        // fraction of the track, so 0 leaves only the track visible.
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Teintes.gris),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(progression)
                    .height(10.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Teintes.vert),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Objectif de la famille : $objectif moments par semaine.",
            color = Teintes.encrePale, fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "⏱️ ${duree(etat.resume.minutes)} ensemble · 📵 autant sans téléphone",
            color = Teintes.encreDouce, fontSize = 13.sp,
        )
    }
}

/**
 * Shows one challenge row with its count for the current period and a + button that records a new
 * check-in through etat.pointer.
 */
@Composable
fun LigneDefi(etat: AppEtat, defi: Defi) {
    val aujourdhui = LocalDate.now()
    // Weekly challenges count over the Monday-to-Sunday week containing today, since with(MONDAY)
    // stays inside that week; a Sunday the 8th maps to Monday the 2nd. Other challenges count over
    // the calendar month, and lengthOfMonth gives the right last day for months of 28 to 31 days.
    val (debut, fin) = if (defi.estHebdo) {
        val lundi = aujourdhui.with(DayOfWeek.MONDAY)
        lundi to lundi.plusDays(6)
    } else {
        aujourdhui.withDayOfMonth(1) to aujourdhui.withDayOfMonth(aujourdhui.lengthOfMonth())
    }
    // Only the number of check-ins returned for the period is used, not their content.
    val faits = etat.comptePointages(defi, debut, fin).size
    val cible = defi.cible
    // Reaching or passing the target turns the text and button green; a target of 0 counts as
    // reached from the start.
    val atteint = faits >= cible

    Carte(padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(defi.emoji, fontSize = 20.sp)
            Column(Modifier.weight(1f)) {
                Text(defi.titre, color = Teintes.encre, fontSize = 14.sp)
                Text(
                    "$faits/$cible ${defi.periodeEtiquette}",
                    color = if (atteint) Teintes.vertEncre else Teintes.encrePale,
                    fontSize = 12.sp,
                )
            }
            // The button stays clickable once the target is reached, and each tap calls pointer
            // again; the count updates only when AppEtat's state changes and triggers
            // recomposition.
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (atteint) Teintes.vert else Teintes.nuit)
                    .clickable { etat.pointer(defi) },
                contentAlignment = Alignment.Center,
            ) {
                Text("+", color = Color.White, fontSize = 20.sp)
            }
        }
    }
}
