/*
 * Two Compose screens for one family moment, looked up in AppEtat by uuid: one shown while it runs
 * and one shown after it ends. If the uuid no longer matches a moment, both screens draw only
 * Vide, whose action goes back to the home screen. EcranEnCours refreshes a count of seconds since
 * demarreA once a second, compares it with the planned minutes and hands the moment to
 * etat.terminer. EcranTermine shows moment.minutes and either offers three ratings sent to
 * etat.noter or shows the rating already chosen.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant

/**
 * Moment EN COURS. Fond nuit, chiffres blancs, bouton blanc, RIEN d'autre — anti-distraction.
 */
@Composable
fun EcranEnCours(etat: AppEtat, uuid: String) {
    val moment = etat.moment(uuid) ?: return Vide("Ce moment n'existe plus.", "Retour à l'accueil") { etat.aller(Ecran.Accueil) }
    // With no demarreA the clock starts from now; the effect below keeps the value it saw when it
    // was launched, so later recompositions do not reset the count.
    val demarre = moment.demarreA ?: Instant.now()
    // dureePrevue is in minutes; 45 gives 2700 seconds.
    val prevuesSec = moment.dureePrevue * 60L

    // Only the loop below writes this; each write triggers a recomposition.
    var ecoule by remember { mutableStateOf(0L) }
    // Keyed on uuid, so the loop restarts only for a different moment and stops when the screen
    // leaves composition. Elapsed time is recomputed from the clock rather than incremented, so
    // small delays in the loop do not add up.
    LaunchedEffect(uuid) {
        while (true) {
            // coerceAtLeast keeps the count at zero if demarreA lies in the future.
            ecoule = Duration.between(demarre, Instant.now()).seconds.coerceAtLeast(0L)
            delay(1_000)
        }
    }
    // Goes negative once the planned time is passed: 2700 − 2760 = −60.
    val restant = prevuesSec - ecoule
    // Formats the absolute value, so overtime shows without a minus sign. Hours appear only from
    // 3600 seconds up: 3725 gives "1:02:05", and −60 gives "1:00".
    fun fmt(s: Long): String {
        val a = Math.abs(s); val h = a / 3600; val m = (a % 3600) / 60; val sec = a % 60
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
               else "$m:${sec.toString().padStart(2, '0')}"
    }
    // Names follow the order of etat.enfants, not of moment.enfants. The string is empty when no
    // child matches, which the text below replaces.
    val enfantNoms = etat.enfants.filter { it.uuid in moment.enfants }.joinToString(" + ") { it.prenom }
    // Null when there is no activiteId or the lookup finds nothing; the title then falls back to a
    // heart.
    val activite = moment.activiteId?.let { etat.activite(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Teintes.nuitProfonde)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MOMENT EN FAMILLE ❤️", color = Teintes.encreDouce, fontSize = 11.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(26.dp))
        Text("Maintenant, on pose les téléphones.", color = Color.White,
            fontWeight = FontWeight.Bold, fontSize = 24.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(26.dp))
        Text(enfantNoms.ifEmpty { "toute la famille" }, color = Teintes.bordure, fontSize = 17.sp)
        Text("${activite?.emoji ?: "❤️"} ${moment.titre}", color = Color.White, fontSize = 17.sp)
        Spacer(Modifier.height(40.dp))
        Text(fmt(restant), color = Color.White, fontWeight = FontWeight.Bold,
            fontSize = 52.sp, fontFamily = FontFamily.Monospace)
        // The sign of restant picks the label, and exactly zero still reads as time remaining.
        Text(if (restant >= 0) "temps restant" else "temps en plus ❤️", color = Teintes.encreDouce, fontSize = 13.sp)
        Spacer(Modifier.height(48.dp))
        // The only action on this screen; the whole moment object goes to terminer.
        BoutonPrincipal(
            texte = "C'EST TERMINÉ",
            fond = Color.White, contenu = Teintes.nuitProfonde,
            onClick = { etat.terminer(moment) },
        )
        Spacer(Modifier.height(18.dp))
        Text("Reposez le téléphone. On compte le temps pour vous.", color = Teintes.encreDouce,
            fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** Moment TERMINÉ — fête + ressenti. */
@Composable
fun EcranTermine(etat: AppEtat, uuid: String) {
    val moment = etat.moment(uuid) ?: return Vide("Ce moment n'existe plus.", "Retour à l'accueil") { etat.aller(Ecran.Accueil) }
    val enfantNoms = etat.enfants.filter { it.uuid in moment.enfants }.joinToString(" + ") { it.prenom }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("❤️", fontSize = 46.sp)
        Text("Bravo", color = Teintes.encre, fontWeight = FontWeight.Bold, fontSize = 24.sp)
        Spacer(Modifier.height(10.dp))
        Text("Vous venez de passer", color = Teintes.encreDouce, fontSize = 14.sp)
        // Shows the stored moment.minutes formatted by duree, not the live seconds count from the
        // running screen.
        Text(duree(moment.minutes), color = Teintes.encre, fontWeight = FontWeight.Bold, fontSize = 30.sp)
        Text("ensemble, avec ${enfantNoms.ifEmpty { "la famille" }}.",
            color = Teintes.encreDouce, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(34.dp))

        // The rating cards appear only while ressenti is null; once it holds a value, only its
        // emoji is shown.
        if (moment.ressenti == null) {
            Text("Vous avez aimé ce moment ?", color = Teintes.encreDouce, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Each entry pairs the score passed to etat.noter (3, 2 or 1) with an emoji and a
                // label. weight(1f) gives the three cards equal widths.
                listOf(3 to ("❤️" to "Oui"), 2 to ("😐" to "Moyen"), 1 to ("👎" to "Pas vraiment")).forEach { (n, emojiLibelle) ->
                    Carte(
                        modifier = Modifier.weight(1f),
                        padding = PaddingValues(vertical = 14.dp),
                        onClick = { etat.noter(moment, n) },
                    ) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(emojiLibelle.first, fontSize = 24.sp)
                            Text(emojiLibelle.second, color = Teintes.encreDouce, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Facultatif — ça sert seulement à mieux vous proposer d'autres activités.",
                color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center)
        } else {
            // ressentiEmoji can return null, which leaves an empty text.
            Text(moment.ressentiEmoji() ?: "", fontSize = 30.sp)
        }
        Spacer(Modifier.height(26.dp))
        BoutonDiscret("Revenir à l'accueil") { etat.aller(Ecran.Accueil) }
    }
}
