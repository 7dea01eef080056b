package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.data.Enfant
import java.time.LocalDate
import java.util.UUID

// ---------- Enfants ----------
/** Formulaire partagé d'ajout / modification d'un enfant. Transmet
 * l'enfant construit via [onEnregistrer]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormulaireEnfant(
    enfant: Enfant?,                  // null = création, sinon modification
    onEnregistrer: (Enfant) -> Unit,
    onSupprimer: (() -> Unit)?,
    onAnnuler: () -> Unit,
) {
    val AVATARS = listOf("🙂", "😃", "🦊", "🐼", "🦁", "🐧", "🦄", "🐢", "🌟", "🚀", "🌸", "⚽")
    val AVATAR_DEFAUT = "🙂"

    // Keyed on enfant, so passing a different child resets all three fields instead of keeping the
    // previous edits.
    var prenom by remember(enfant) { mutableStateOf(enfant?.prenom ?: "") }
    var avatar by remember(enfant) { mutableStateOf(enfant?.avatar ?: AVATAR_DEFAUT) }
    var naissance by remember(enfant) { mutableStateOf(enfant?.naissance) }

    Carte {
        Champ(prenom, "Prénom") { prenom = it }
        Spacer(Modifier.height(12.dp))
        SousTitre("Avatar")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (g in AVATARS) {
                // An avatar not in the list also shows no selection and is kept as is.
                val sel = g == avatar
                Button(
                    { avatar = g }, Modifier.size(52.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (sel) PrimaireTres else Fond,
                        contentColor = if (sel) TexteClair else TextePrincipal,
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) { Text(g, fontSize = 22.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SousTitre("Année de naissance — sert à proposer les bonnes activités")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Twelve years, 2014 to 2025 inclusive. A stored year outside this range shows no
            // selection but is saved unchanged unless another year is tapped.
            for (y in 2014..2025) {
                val sel = y == naissance?.year
                Button(
                    { naissance = LocalDate.of(y, 1, 1) }, Modifier.height(36.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (sel) PrimaireTres else Fond,
                        contentColor = if (sel) TexteClair else TextePrincipal,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text(y.toString(), fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(14.dp))
        BoutonPrincipal(
            "Enregistrer",
            enabled = prenom.isNotBlank(),
        ) {
            // An existing child keeps its uuid and other fields through copy; a new one gets a
            // random UUID. The untrimmed first name given here is always replaced by the trimmed
            // one below.
            val base = enfant ?: Enfant(uuid = UUID.randomUUID().toString(), prenom = prenom)
            onEnregistrer(base.copy(prenom = prenom.trim(), naissance = naissance, avatar = avatar))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BoutonDiscret("Annuler", Modifier.weight(1f), onAnnuler)
            // "Retirer" appears only when onSupprimer is given.
            onSupprimer?.let { BoutonDiscret("Retirer", Modifier.weight(1f), it) }
        }
    }
}
