/*
 * Draws the sign-in screen, where one of three modes decides which text fields appear, which
 * checks enable the main button and which AppEtat action that button calls. Every field value is
 * local Compose state that survives recomposition and mode changes. AppEtat supplies the error
 * message and the busy flag, and it receives the submitted values. Champ is the shared outlined
 * text field used for every input.
 */
package com.evvitor.semainier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat

/**
 * Écran d'authentification : connexion, création de famille ou rejoindre via code.
 */
@Composable
fun EcranAuth(etat: AppEtat) {
    // The screen starts in login mode, and the tabs below change this value, which recomposes the
    // form.
    var mode by remember { mutableStateOf(Mode.CONNEXION) }
    // The fields are not cleared on a mode switch, so text typed under "Créer" is still there
    // after moving to "Rejoindre".
    var prenom by remember { mutableStateOf("") }
    var nom by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var nomFamille by remember { mutableStateOf("") }
    var codeFamille by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("❤️", fontSize = 44.sp)
            Text("Semainier", color = Teintes.encre, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "Moins de téléphone, plus de temps ensemble.",
                color = Teintes.encreDouce,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each tab is highlighted when its mode equals the current one, and tapping it sets
            // that mode.
            Pastille("Connexion", mode == Mode.CONNEXION) { mode = Mode.CONNEXION }
            Pastille("Créer", mode == Mode.CREATION) { mode = Mode.CREATION }
            Pastille("Rejoindre", mode == Mode.REJOINDRE) { mode = Mode.REJOINDRE }
        }

        if (mode == Mode.REJOINDRE)
            Champ(codeFamille, "Code famille — ex. MARTIN-74KD8") {
                // The code is uppercased on every keystroke, so typing "martin-74kd8" stores
                // "MARTIN-74KD8".
                codeFamille = it.uppercase()
            }

        // Champs prénom / nom uniquement à l'inscription, à parts égales sur la ligne
        if (mode != Mode.CONNEXION) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field gets weight 1f, so the two split the row evenly before Champ adds
                // fillMaxWidth.
                Champ(prenom, "Prénom", Modifier.weight(1f)) { prenom = it }
                Champ(nom, "Nom", Modifier.weight(1f)) { nom = it }
            }
        }
        if (mode == Mode.CREATION)
            Champ(nomFamille, "Nom de la famille") { nomFamille = it }

        // Leading and trailing spaces are trimmed on each edit, so they are never stored.
        Champ(email, "Adresse e-mail", clavier = KeyboardType.Email) { email = it.trim() }
        Champ(motDePasse, "Mot de passe", motDePasse = true) { motDePasse = it }

        // Any non-null message from etat is shown in red above the button.
        etat.message?.let {
            Text(it, color = Teintes.rouge, fontSize = 13.sp)
        }

        // Login only needs non-blank e-mail and password. The other modes also need a password of
        // at least 8 characters and a first name, so "abc1234" can log in but cannot create a
        // family. The last name is never required.
        val valide = when (mode) {
            // Connexion : e-mail + mot de passe suffisent
            Mode.CONNEXION -> email.isNotBlank() && motDePasse.isNotBlank()
            Mode.CREATION -> email.isNotBlank() && motDePasse.length >= 8 &&
                prenom.isNotBlank() && nomFamille.isNotBlank()
            Mode.REJOINDRE -> email.isNotBlank() && motDePasse.length >= 8 &&
                prenom.isNotBlank() && codeFamille.isNotBlank()
        }
        val libelle = when (mode) {
            Mode.CONNEXION -> "Se connecter"
            Mode.CREATION -> "Créer ma famille"
            Mode.REJOINDRE -> "Rejoindre"
        }

        // The button stays disabled while etat.occupe is true, even if the form is valid. It calls
        // the action for the current mode, passing the name even when it is blank.
        BoutonPrincipal(libelle, enabled = valide && !etat.occupe) {
            when (mode) {
                Mode.CONNEXION -> etat.connexion(email, motDePasse)
                Mode.CREATION -> etat.creerFamille(prenom, nom, email, motDePasse, nomFamille)
                Mode.REJOINDRE -> etat.rejoindreFamille(prenom, nom, email, motDePasse, codeFamille)
            }
        }
        // This hint shows only in the modes where the 8-character rule in valide applies.
        if (mode != Mode.CONNEXION) {
            Text(
                "Le mot de passe doit faire au moins 8 caractères.",
                color = Teintes.encrePale,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Stateless field: the caller owns the value and updates it in onChange. Its modifier is extended
 * with fillMaxWidth, and it is always single-line with the app's colours.
 */
@Composable
fun Champ(
    valeur: String,
    etiquette: String,
    modifier: Modifier = Modifier,
    motDePasse: Boolean = false,
    clavier: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = valeur,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(etiquette, fontSize = 13.sp) },
        visualTransformation = if (motDePasse) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = clavier),
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Teintes.carte,
            unfocusedContainerColor = Teintes.carte,
            focusedBorderColor = Teintes.nuit,
            unfocusedBorderColor = Teintes.bordure,
            focusedLabelColor = Teintes.encreDouce,
            unfocusedLabelColor = Teintes.encrePale,
        ),
    )
}
