/*
 * Shows seven pastilles numbered 1 to 7; tapping one writes its number into the shared cible
 * state, which marks it selected.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EcranDefisPastilles(
    private val cible: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (i in 1..7) {
            Pastille("$i", cible.value == i) { cible.value = i }
        }
    }
}
