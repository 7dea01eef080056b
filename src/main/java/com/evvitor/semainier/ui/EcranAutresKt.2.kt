package com.evvitor.semainier.ui

import androidx.compose.runtime.MutableState
import com.evvitor.semainier.data.Enfant
import java.time.LocalDate

/** Lit un réglage booléen. */
private fun ecranParametresLireBooleen(st: MutableState<Boolean>): Boolean = st.value

/** Écrit un réglage booléen. */
private fun ecranParametresEcrireBooleen(st: MutableState<Boolean>, v: Boolean) { st.value = v }

/** Lit un réglage entier. */
private fun ecranParametresLireEntier(st: MutableState<Int>): Int = st.value

/** Écrit un réglage entier. */
private fun ecranParametresEcrireEntier(st: MutableState<Int>, v: Int) { st.value = v }

/** Sélectionne (ou désélectionne) un enfant. */
private fun ecranFamilleChoisirEnfant(st: MutableState<Enfant?>, v: Enfant?) { st.value = v }

/** Écrit un texte saisi dans le formulaire enfant. */
private fun formulaireEnfantEcrireTexte(st: MutableState<String>, v: String) { st.value = v }

/** Écrit un second texte saisi dans le formulaire enfant. */
private fun formulaireEnfantEcrireTexteSecondaire(st: MutableState<String>, v: String) { st.value = v }

/** Écrit la date choisie dans le formulaire enfant. */
private fun formulaireEnfantEcrireDate(st: MutableState<LocalDate?>, v: LocalDate?) { st.value = v }

/** Écrit un texte saisi dans l’écran des défis. */
private fun ecranDefisEcrireTexte(st: MutableState<String>, v: String) { st.value = v }

/** Écrit un second texte saisi dans l’écran des défis. */
private fun ecranDefisEcrireTexteSecondaire(st: MutableState<String>, v: String) { st.value = v }
