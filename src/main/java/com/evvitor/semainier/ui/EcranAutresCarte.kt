package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Le second parent n'a pas encore rejoint. */
internal val carteSecondParentAbsent: @Composable ColumnScope.() -> Unit = { Text("Le second parent n'a pas encore rejoint. Transmettez-lui le code ci-dessus.", color = Teintes.ambreEncre, fontSize = 12.sp) }
