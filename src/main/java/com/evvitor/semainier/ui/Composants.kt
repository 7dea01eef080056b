/*
 * Shared Compose components, colored with Teintes, that keep the screens consistent: a card, two
 * kinds of button, selectable chips with a single-choice row, three text styles and an empty
 * state. duree() formats a number of minutes as text for display. Each component adds fillMaxWidth
 * or padding on top of the modifier the caller passes in. Click handlers are always supplied by
 * the caller.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Typographie de l'application (material3). */
val TypoJour = Typography()

/** Carte arrondie, blanche par défaut ; cliquable seulement si [onClick] est donné. */
@Composable
fun Carte(
    modifier: Modifier = Modifier,
    fond: Color = Teintes.carte,
    padding: PaddingValues = PaddingValues(18.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background, so the fill is rounded. clickable comes before padding, so the
    // padding can be tapped as well. With no onClick, an empty Modifier is added.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(fond)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Bouton plein, nuit et texte blanc par défaut, grisé quand il est désactivé. */
@Composable
fun BoutonPrincipal(
    texte: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fond: Color = Teintes.nuit,
    contenu: Color = Color.White,
    onClick: () -> Unit,
) {
    // fillMaxWidth is appended to the caller's modifier. When enabled is false, the bordure and
    // encreDouce colors replace fond and contenu.
    Button(
        onClick, modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fond, contentColor = contenu,
            disabledContainerColor = Teintes.bordure, disabledContentColor = Teintes.encreDouce,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) { Text(texte, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

/** Bouton discret : contour clair sur fond blanc. */
@Composable
fun BoutonDiscret(texte: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Fills the width like BoutonPrincipal, with a one-pixel-density border in the bordure color.
    OutlinedButton(
        onClick, modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, Teintes.bordure),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Teintes.carte, contentColor = Teintes.encre),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
    ) { Text(texte, fontSize = 14.sp, textAlign = TextAlign.Center) }
}

/** Pastille sélectionnable : nuit quand elle est choisie, blanche sinon. */
@Composable
fun Pastille(texte: String, selected: Boolean, onClick: () -> Unit) {
    // The order of clip, then background, then selectable, then padding keeps the ripple rounded
    // and makes the padding part of the touch area.
    Text(
        texte,
        color = if (selected) Color.White else Teintes.encreDouce,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Teintes.nuit else Teintes.carte)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** Une rangée de pastilles dont une seule est choisie. */
@Composable
fun <T> OptionsChips(options: List<Pair<T, String>>, selection: T, onChange: (T) -> Unit) {
    // FlowRow wraps the chips onto new lines when they do not fit on one.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection is tested with equals. If selection matches no value, no chip is highlighted.
        // Equal values in options are all highlighted together.
        for ((valeur, libelle) in options) Pastille(libelle, valeur == selection) { onChange(valeur) }
    }
}

@Composable
fun Titre(texte: String) {
    Text(texte, color = Teintes.encre, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun SousTitre(texte: String) {
    Text(texte, color = Teintes.encre, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun LabelChamp(texte: String) {
    // The bottom padding separates the label from the field placed below it.
    Text(texte, color = Teintes.encreDouce, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
}

/** État vide : un texte, et une action nommée [libelleAction] si elle est donnée. */
@Composable
fun Vide(texte: String, libelleAction: String? = null, onClick: (() -> Unit)? = null) {
    // Centred, with vertical padding so the empty state does not touch the surrounding content.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(texte, color = Teintes.encrePale, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The button appears only when both the label and the action are given.
        if (libelleAction != null && onClick != null) BoutonDiscret(libelleAction, onClick = onClick)
    }
}

/** 45 → « 45 min », 60 → « 1 h », 90 → « 1 h 30 ». */
fun duree(minutes: Int): String = when {
    // Every value below 60, including 0, is shown in minutes, for example 0 → « 0 min ».
    minutes < 60 -> "$minutes min"
    // Whole hours drop the minutes. Otherwise the minutes are padded to two digits: 65 → « 1 h 05
    // », 135 → « 2 h 15 ».
    minutes % 60 == 0 -> "${minutes / 60} h"
    else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
}
