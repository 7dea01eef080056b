/*
 * Draws three rows of choice chips whose clicks write straight into the caller's MutableState
 * holders, so the filter values live with the caller and this composable only reads and sets them;
 * a null value stands for no constraint.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvitor.semainier.AppEtat

// --- Cartes ---
@Composable
fun ColumnScope.FiltresCarte(
    etat: AppEtat,
    age: MutableState<Int?>,
    dureeMax: MutableState<Int?>,
    dehors: MutableState<Boolean?>,
    gratuit: MutableState<Boolean>,
) {
        SousTitre("Âge de l'enfant")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pastille("peu importe", age.value == null) { age.value = null }
            // Children without an age get no chip; two children of the same age give two chips
            // that both match and set the same value.
            etat.enfants.forEach { e ->
                val a = e.age ?: return@forEach
                Pastille("${e.avatar} $a ans", age.value == a) { age.value = a }
            }
        }
        Spacer(Modifier.height(14.dp))
        SousTitre("Temps disponible")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pastille("peu importe", dureeMax.value == null) { dureeMax.value = null }
            // Each option stores its minute count, e.g. choosing 30 sets dureeMax to 30.
            listOf(15, 30, 45, 60).forEach { d ->
                Pastille("$d min max", dureeMax.value == d) { dureeMax.value = d }
            }
        }
        Spacer(Modifier.height(14.dp))
        SousTitre("Où et combien")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // dehors has three states: null for either, false for home, true for outside.
            Pastille("peu importe", dehors.value == null) { dehors.value = null }
            Pastille("à la maison", dehors.value == false) { dehors.value = false }
            Pastille("dehors", dehors.value == true) { dehors.value = true }
            // Unlike the other chips, this one flips a separate Boolean, so it combines with any
            // dehors choice.
            Pastille("gratuit", gratuit.value) { gratuit.value = !gratuit.value }
        }
}
