package com.evvitor.semainier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.evvitor.semainier.data.Enfant

@Composable
fun EcranFamille(etat: AppEtat) {
    // Enfant en cours d'édition (null = aucun enfant édité).
    var enEdition by remember { mutableStateOf<Enfant?>(null) }
    // True while the add form is open with no child selected.
    var ajout by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titre(
            texte = etat.prefs.familleNom.ifEmpty { "Ma famille" },
        )

        // Code à donner au second parent.
        Carte(fond = Teintes.nuit, rembourrage = PaddingValues(20.dp)) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("CODE FAMILLE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(6.dp))
                // A dash stands in while no family code has been set.
                Text(
                    etat.prefs.familleCode.ifEmpty { "—" },
                    color = Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "L'autre parent installe l'application, choisit « Rejoindre » et saisit ce code.",
                    color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            }
        }

        SousTitre("Les parents")
        etat.membres.forEach { m ->
            Carte(rembourrage = PaddingValues(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(Teintes.gris),
                        contentAlignment = Alignment.Center,
                    ) { Text(m.prenom.take(1).uppercase(), color = Teintes.encreDouce, fontWeight = FontWeight.Bold) }
                    Column(Modifier.weight(1f)) {
                        Text(m.prenom, color = Teintes.encre, fontSize = 15.sp)
                        Text(m.email, color = Teintes.encrePale, fontSize = 11.sp)
                    }
                    // Only the member whose role is exactly "admin" gets the creator label.
                    if (m.role == "admin") {
                        Text("a créé la famille", color = Teintes.encrePale, fontSize = 10.sp)
                    }
                }
            }
        }
        // The notice also shows when no member is listed at all, not just when one is missing.
        if (etat.membres.size < 2) {
            Carte(fond = Teintes.ambrePale) {
                Text(
                    "Le second parent n'a pas encore rejoint la famille.",
                    color = Teintes.encre, style = TypoJour.bodySmall,
                )
            }
        }

        SousTitre("Les enfants")
        etat.enfants.forEach { e ->
            Carte(rembourrage = PaddingValues(14.dp), onClick = { enEdition = e; ajout = false }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(e.avatar, fontSize = 22.sp)
                    Column(Modifier.weight(1f)) {
                        Text(e.prenom, color = Teintes.encre, fontSize = 15.sp)
                        // No age line is drawn when the age is null.
                        e.age?.let { Text("$it ans", color = Teintes.encrePale, fontSize = 11.sp) }
                    }
                    Text("✎", color = Teintes.encrePale)
                }
            }
        }

        // Formulaire d'édition / ajout.
        val edite = enEdition
        // The form opens either for the selected child or as a blank add form. The local copy lets
        // the null check smart-cast, and deletion is offered only when an existing child is being
        // edited.
        if (edite != null || ajout) {
            FormulaireEnfant(
                initial = edite,
                onEnregistrer = {
                    etat.enregistrerEnfant(it)
                    enEdition = null
                    ajout = false
                },
                onSupprimer = edite?.let { c -> { etat.supprimerEnfant(c.id); enEdition = null } },
                onAnnuler = { enEdition = null; ajout = false },
            )
        } else {
            // Clearing the selection makes the form open empty, because a null initial value means
            // a new child.
            BoutonDiscret("+ Ajouter un enfant") { ajout = true; enEdition = null }
        }

        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BoutonDiscret("Les défis", Modifier.weight(1f)) { etat.aller(Ecran.Defis) }
            BoutonDiscret("Paramètres", Modifier.weight(1f)) { etat.aller(Ecran.Parametres) }
        }
    }
}
