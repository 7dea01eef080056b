/*
 * Two Compose screens for an activity catalogue: a filterable list and a detail view of one
 * activity. The list screen keeps four filter states across recompositions, rebuilds the matching
 * list from etat.activites on every recomposition, and hands the states to FiltresCarte so edits
 * made there redraw the list. Every way out goes through etat.aller with a screen value: picking a
 * card or a random draw opens the detail screen by id. The detail screen looks the id up again and
 * offers scheduling, a return to the catalogue or another random pick.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import com.evvitor.semainier.data.Activite

@Composable
fun EcranActivites(etat: AppEtat) {
    // A null value switches a filter off. With an age set, an activity is kept only when ageMin ≤
    // age ≤ ageMax, bounds included: age 6 keeps a 3–6 activity and drops a 7–10 one.
    val age = remember { mutableStateOf<Int?>(null) }
    val dureeMax = remember { mutableStateOf<Int?>(null) }
    val lieu = remember { mutableStateOf<Boolean?>(null) } // true = dehors, false = dedans
    val gratuit = remember { mutableStateOf(false) }

    // This list is rebuilt on each recomposition rather than remembered. Reading the states'
    // values below makes this composable recompose whenever a filter changes.
    val resultats = ArrayList<Activite>()
    for (activite in etat.activites) {
        if (age.value != null && (age.value!! < activite.ageMin || age.value!! > activite.ageMax)) continue
        // The limit is inclusive: dureeMax 30 keeps a 30-minute activity and drops a 45-minute
        // one.
        if (dureeMax.value != null && activite.duree > dureeMax.value!!) continue
        // Inside and outside are tested separately, so an activity flagged both dehors and dedans
        // passes either choice.
        if (lieu.value != null) {
            if (lieu.value == true && !activite.dehors) continue
            if (lieu.value == false && !activite.dedans) continue
        }
        // With gratuit false nothing is filtered; with true only activities whose cout is exactly
        // 0 remain.
        if (gratuit.value && activite.cout != 0) continue
        resultats.add(activite)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titre("Trouver une activité")

        // Bouton « surprise » mis en avant
        BoutonPrincipal(
            "🎲 SURPRENEZ-NOUS",
            fond = Teintes.ambre,
            contenu = Teintes.nuitProfonde,
            onClick = {
                val tiree = etat.surprise(dureeMax.value, lieu.value)
                if (tiree != null) etat.aller(Ecran.DetailActivite(tiree.id))
            }
        )

        // Filtres
        Carte {
            // The MutableState objects themselves are passed, so FiltresCarte can write them and
            // trigger recomposition here.
            FiltresCarte(etat, age, dureeMax, lieu, gratuit)
        }

        // Liste
        val compte = "${resultats.size} activité" + if (resultats.size > 1) "s" else ""
        Text(compte, color = Teintes.encrePale, fontSize = 12.sp)

        if (resultats.isEmpty()) {
            Vide(
                "Rien ne correspond à ces critères.",
                libelleAction = "Tout afficher",
                onClick = {
                    age.value = null; dureeMax.value = null; lieu.value = null; gratuit.value = false
                }
            )
        }
        for (a in resultats) {
            // Each card's lambda captures its own activity, so the tap opens that activity's id.
            Carte(padding = PaddingValues(14.dp), onClick = { etat.aller(Ecran.DetailActivite(a.id)) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(a.emoji, fontSize = 22.sp)
                    Column(Modifier.weight(1f)) {
                        Text(a.nom, color = Teintes.encre, fontSize = 15.sp)
                        Text(
                            "${a.duree} min · ${a.ageMin}–${a.ageMax} ans · ${a.lieuEtiquette} · ${a.coutEtiquette}",
                            color = Teintes.encrePale, fontSize = 11.sp
                        )
                    }
                    Text("›", color = Teintes.encrePale, fontSize = 20.sp)
                }
            }
        }
    }
}

@Composable
fun EcranDetailActivite(etat: AppEtat, id: Int) {
    // An unknown id shows an empty state instead. The early return stops the rest of the screen
    // from reading a missing activity.
    val a = etat.activite(id) ?: run {
        Vide("Activité introuvable.", libelleAction = "Retour au catalogue", onClick = { etat.aller(Ecran.Activites) })
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Entête avec retour
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = Teintes.encrePale, fontSize = 26.sp,
                modifier = Modifier.padding(end = 12.dp).clickable { etat.aller(Ecran.Activites) })
            // With no category the header falls back to the generic label.
            Text(a.categorie ?: "Activité", color = Teintes.encreDouce, fontSize = 13.sp)
        }

        Carte(padding = PaddingValues(22.dp)) {
            Text(a.emoji, fontSize = 36.sp)
            Spacer(Modifier.height(8.dp))
            Text(a.nom, color = Teintes.encre, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
                Detail("Durée", "${a.duree} minutes", Modifier.weight(1f))
                Detail("Âge", "${a.ageMin} à ${a.ageMax} ans", Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
                Detail("Où", a.lieuEtiquette, Modifier.weight(1f))
                Detail("Coût", a.coutEtiquette, Modifier.weight(1f))
            }
            // Null and whitespace-only text both hide the section, so no empty "Matériel" row
            // appears.
            val materiel = a.materiel?.takeIf { it.isNotBlank() }
            if (materiel != null) {
                Spacer(Modifier.height(14.dp))
                Detail("Matériel", materiel)
            }
            val desc = a.description?.takeIf { it.isNotBlank() }
            if (desc != null) {
                Spacer(Modifier.height(16.dp))
                SousTitre("Déroulement")
                Spacer(Modifier.height(4.dp))
                Text(desc, color = Teintes.encreDouce, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }

        BoutonPrincipal("Programmer ce moment", onClick = { etat.aller(Ecran.FormMoment(activiteId = a.id)) })
        // Called without filters, so the draw here ignores whatever the list screen had selected.
        BoutonDiscret("🎲 Une autre idée", onClick = {
            val tiree = etat.surprise()
            if (tiree != null) etat.aller(Ecran.DetailActivite(tiree.id))
        })
    }
}

/**
 * Shows a small pale label above its value. The optional modifier lets callers give it weight(1f),
 * so two details split a row evenly.
 */
@Composable
private fun Detail(label: String, valeur: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = Teintes.encrePale, fontSize = 11.sp)
        Text(valeur, color = Teintes.encre, fontSize = 14.sp)
    }
}
