package com.evvitor.semainier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import com.evvitor.semainier.data.Defi
import java.util.UUID

/** Écran des défis : liste, archivage et ajout d'un défi. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EcranDefis(etat: AppEtat) {
    // Form state survives recomposition. The form starts at 2 times per week.
    var ajoutOuvert by remember { mutableStateOf(false) }
    var titre by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("⭐") }
    var cible by remember { mutableStateOf(2) }
    var hebdo by remember { mutableStateOf(true) }

    // Idées de défis toutes prêtes : icône, intitulé, et (nombre de fois, par semaine).
    val idees = listOf(
        Triple("📖", "Lire une histoire", 3 to true),
        Triple("🎲", "Faire un jeu ensemble", 2 to true),
        Triple("📵", "Une heure sans téléphone", 3 to true),
        Triple("🧠", "Une heure sans penser au travail", 2 to true),
        Triple("🚴", "Une sortie tous ensemble", 2 to false),
        Triple("🍿", "Une soirée film à la maison", 1 to false),
    )

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Famille) },
            )
            Titre("Défis")
        }
        etat.defis.forEach { d ->
            LigneDefi(etat, d)
                    Text(
                        "archiver",
                        color = Teintes.encrePale,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable { etat.archiverDefi(d) },
                    )
                }

        // The ideas appear only while the add form is open.
        if (!ajoutOuvert) {
            BoutonDiscret("+ Ajouter un défi") { ajoutOuvert = true }
        } else {
            Carte {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Champ(emoji, "Emoji", Modifier.weight(0.4f)) { emoji = it }
                    Champ(titre, "Intitulé", Modifier.weight(1f)) { titre = it }
                }
                Spacer(Modifier.height(12.dp))
                SousTitre("Combien de fois")
                Spacer(Modifier.height(6.dp))
                // The pills are the only way to set the count, so it always stays between 1 and 7.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (1..7).forEach { n ->
                        Pastille("$n fois", cible == n) { cible = n }
                    }
                }
                Spacer(Modifier.height(12.dp))
                SousTitre("Sur quelle période")
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One boolean drives both pills, so exactly one period is selected at any
                    // time.
                    Pastille("par semaine", hebdo) { hebdo = true }
                    Pastille("par mois", !hebdo) { hebdo = false }
                }
                Spacer(Modifier.height(14.dp))
                // Stays disabled while the title is empty or whitespace only.
                BoutonPrincipal("Ajouter", enabled = titre.isNotBlank()) {
                    // Each save draws a fresh random UUID, so adding the same title twice gives
                    // two separate challenges. The period is stored as the string "week" or
                    // "month", and the title is trimmed.
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), titre.trim(), emoji, if (hebdo) "week" else "month", cible))
                    // Only the title is cleared. Emoji, count and period keep their last values
                    // for the next addition.
                    titre = ""
                    ajoutOuvert = false
                }
                Spacer(Modifier.height(8.dp))
                // Cancelling keeps the typed text, so reopening the form shows it again.
                BoutonDiscret("Annuler") { ajoutOuvert = false }
            }

            // Un appui sur une idée l'enregistre directement comme défi.
            SousTitre("Idées")
            // Tapping an idea saves it at once with its own preset count and period, ignoring the
            // form fields. It closes the form but leaves the typed title in place.
            idees.forEach { (icone, libelle, reglage) ->
                Carte(padding = PaddingValues(12.dp), fond = Teintes.gris, onClick = {
                    etat.enregistrerDefi(
                        Defi(
                            UUID.randomUUID().toString(), libelle, icone,
                            if (reglage.second) "week" else "month", reglage.first,
                        )
                    )
                    ajoutOuvert = false
                }) {
                    Text(
                        "$icone $libelle · ${reglage.first} ${if (reglage.second) "par semaine" else "par mois"}",
                        color = Teintes.encreDouce,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
