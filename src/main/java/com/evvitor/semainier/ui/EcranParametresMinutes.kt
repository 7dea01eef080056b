/*
 * Offers six lead times as pastilles and writes the tapped value into the shared minutes state.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EcranParametresMinutes(
    private val minutes: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (m in listOf(0, 5, 10, 15, 30, 60)) {
            // 0 gets its own wording instead of "0 min", while 30 becomes "30 min".
            val label = if (m == 0) "à l'heure pile" else "$m min"
            Pastille(label, minutes.value == m) { minutes.value = m }
        }
    }
}
