/*
 * Builds the reminder settings card, where a switch and a row of minute pastilles edit two states
 * owned by the caller. Nothing reaches etat until Enregistrer is pressed. Because the states are
 * passed in rather than created here, their values outlive each recomposition as long as the
 * caller keeps them.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat

internal class EcranParametresCarte(
    private val etat: AppEtat,
    private val actifs: MutableState<Boolean>,
    private val minutes: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SousTitre("Rappels")
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Me rappeler mes moments", color = Teintes.encre, fontSize = 14.sp)
            // Toggling changes only the local actifs state, and the saved setting stays as it was
            // until the button below is pressed.
            Switch(
                checked = actifs.value,
                onCheckedChange = { actifs.value = it }
            )
        }
        Spacer(Modifier.height(12.dp))
        SousTitre("Combien de temps avant")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A new EcranParametresMinutes is created on each recomposition, but it holds only a
            // reference to minutes, so no choice is lost.
            EcranParametresMinutes(minutes)(this)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Un rappel avant, un au moment prévu, et plus rien pendant l'activité.",
            color = Teintes.encrePale, fontSize = 11.sp
        )
        Spacer(Modifier.height(14.dp))
        // Both current values are sent together; for example, actifs true and minutes 15 give
        // majRappels(true, 15).
        BoutonPrincipal("Enregistrer") { etat.majRappels(actifs.value, minutes.value) }
    }
}
