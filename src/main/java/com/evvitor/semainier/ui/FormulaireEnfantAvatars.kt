/*
 * Shows one pastille per avatars entry, marks the one equal to avatar, and stores the tapped
 * string.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormulaireEnfantAvatars(
    private val avatars: List<String>,
    private val avatar: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (a in avatars) {
            // A duplicate entry would show twice, and both copies would appear selected.
            Pastille(a, avatar.value == a) { avatar.value = a }
        }
    }
}
