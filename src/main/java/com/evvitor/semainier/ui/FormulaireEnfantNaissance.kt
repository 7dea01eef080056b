/*
 * Lets the user pick a child's age from 0 to 17 and stores a birth date derived from the current
 * year.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class FormulaireEnfantNaissance(
    private val naissance: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // une pastille par âge, qui fixe la naissance au 1er janvier de l'année correspondante
        val annee = LocalDate.now().year
        for (age in listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17)) {
            val anneeNaissance = annee - age
            // Only the year is compared, so a null naissance marks no age, and any date within the
            // matching year marks that age, not just 1 January.
            Pastille("$age ans", naissance.value?.year == anneeNaissance) {
                naissance.value = LocalDate.of(anneeNaissance, 1, 1)
            }
        }
    }
}
