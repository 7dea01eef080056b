package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import java.time.format.DateTimeFormatter
import java.util.Locale

// History screen: lists the moments lived and the totals for the week.
@Composable
fun EcranHistorique(etat: AppEtat) {
    val formatDate = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    // Only moments marked done count toward the all-time total; postponed ones add no minutes.
    val faits = etat.historique.filter { it.estFait }
    val minutesTotales = faits.sumOf { it.minutes }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Titre("Nos moments")
        Carte(teinte = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Text("CETTE SEMAINE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(10.dp))
            // French keeps the singular for 0 and 1, so the "s" is added only above 1.
            Text("❤️ ${etat.resume.faits} moment${if (etat.resume.faits > 1) "s" else ""} ensemble",
                color = Color.White, fontSize = 16.sp)
            Text("⏱️ ${duree(etat.resume.minutes)} en famille", color = Color.White, fontSize = 16.sp)
            Text("📵 ${duree(etat.resume.minutes)} sans téléphone",
                color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            Text("Depuis le début : ${duree(minutesTotales)} au total.",
                color = Teintes.encrePale, fontSize = 12.sp)
        }
        if (etat.historique.isEmpty()) Vide("Rien encore. Le premier moment vécu apparaîtra ici.")
        etat.historique.forEach { m ->
            val qui = etat.enfants.filter { it.uuid in m.enfants }.joinToString(" + ") { it.prenom }
            // A missing activity id or an unknown activity falls back to the heart emoji.
            val act = m.activiteId?.let { etat.activite(it) }
            Carte(padding = PaddingValues(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(act?.emoji ?: "❤️", fontSize = 22.sp)
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(m.debut.format(formatDate).replaceFirstChar { it.uppercase() },
                            color = Teintes.encrePale, fontSize = 11.sp)
                        Text(m.titre, color = Teintes.encre, fontSize = 15.sp)
                        Text(qui.ifEmpty { "toute la famille" }, color = Teintes.encreDouce, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Postponed moments show "reporté" instead of a duration or a feeling.
                        if (m.estFait) {
                            Text(duree(m.minutes), color = Teintes.encreDouce,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            m.ressentiEmoji()?.let { Text(it, fontSize = 16.sp) }
                        } else {
                            Text("reporté", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
