/*
 * Tests of moments: planning one with a chosen start, duration, child and place, then editing and
 * deleting it. Others cover living a moment with the timer and rating it, postponing another,
 * browsing weeks, adding from a given day, and ticking challenges from Semaine and Accueil.
 * reserver needs the moment form already open, while semaineDe and lireUneHistoire switch tabs
 * themselves.
 */
package com.evvitor.semainier

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MomentsTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Fills the title and submits; the moment form must already be open.
     */
    private fun reserver(titre: String) {
        regle.saisir("Ce qu'on fait", titre)
        regle.cliquer("Réserver ce moment")
    }

    /** Affiche dans Semaine la semaine qui contient ce jour. */
    private fun semaineDe(jour: LocalDate) {
        regle.onglet("Semaine")
        // Moves at most one week forward, so only days in this week or the next can be shown. For
        // example, with today a Saturday and a target on Monday, the two Mondays differ, which
        // gives one click.
        if (jour.with(DayOfWeek.MONDAY) != LocalDate.now().with(DayOfWeek.MONDAY)) regle.cliquer("›")
    }

    /** Ajoute l'idée de défi « Lire une histoire », 3 fois par semaine. */
    private fun lireUneHistoire() {
        regle.onglet("Famille")
        regle.cliquer("Les défis")
        regle.cliquer("+ Ajouter un défi")
        regle.cliquer("📖 Lire une histoire · 3 par semaine")
    }

    @Test
    fun planifierModifierEtSupprimerUnMoment() {
        regle.creerFamille()
        regle.ajouterEnfant("Zoé")

        regle.onglet("Accueil")
        regle.cliquer("+ Ajouter un moment")
        // Two days ahead keeps the moment in the future and within semaineDe's single step.
        val jour = LocalDate.now().plusDays(2)
        regle.choisirDebut(jour, LocalTime.of(10, 0))
        regle.cliquer("45 min")
        // The only child is selected in the new moment without being tapped.
        regle.texte("🙂 Zoé").assertIsSelected()
        regle.saisir("Lieu (facultatif)", "Parc")
        reserver("Crêpes")
        assertTrue(regle.present("Moment réservé."))

        regle.onglet("Accueil")
        assertTrue(regle.present("PROCHAIN MOMENT FAMILLE"))
        assertTrue(regle.present("— 10h00", contient = true))
        assertTrue(regle.present("❤️ Crêpes"))
        assertTrue(regle.present("Zoé"))
        // Accueil writes the duration in full, unlike the 45 min shown in Semaine.
        assertTrue(regle.present("⏱️ 45 minutes · 📍 Parc"))

        regle.cliquer("Modifier")
        regle.texte("Crêpes").performTextReplacement("Crêpes party")
        regle.cliquer("Enregistrer")
        semaineDe(jour)
        // The day header is the French day name and date with a capital, e.g. a Wednesday the 14th
        // shows as Mercredi 14.
        assertTrue(regle.present(jour.format(DateTimeFormatter.ofPattern("EEEE d", Locale.FRENCH)).replaceFirstChar { it.uppercase() }))
        assertTrue(regle.present("❤️ Crêpes party"))
        assertTrue(regle.present("Zoé · 45 min"))

        regle.cliquer("❤️ Crêpes party")
        regle.cliquer("Supprimer ce moment")
        assertTrue(regle.present("Moment supprimé."))
        semaineDe(jour)
        assertFalse(regle.present("Crêpes party", contient = true))
    }

    @Test
    fun vivreUnMomentPuisLeNoterEtEnReporterUnAutre() {
        regle.creerFamille()
        regle.cliquer("+ Ajouter un moment")
        reserver("Balade")
        regle.onglet("Accueil")
        regle.cliquer("COMMENCER NOTRE MOMENT")

        // Plein écran, sans barre d'onglets : le minuteur compte le temps restant.
        assertTrue(regle.present("Maintenant, on pose les téléphones."))
        assertTrue(regle.present("temps restant"))
        assertFalse(regle.present("Nos moments"))
        // Finishing at once makes the lived time 0 min, which is asserted next and again in the
        // total.
        regle.cliquer("C'EST TERMINÉ")

        assertTrue(regle.present("Bravo"))
        assertTrue(regle.present("0 min"))
        regle.cliquer("Oui")
        assertFalse(regle.present("Vous avez aimé ce moment ?"))
        assertTrue(regle.present("❤️"))
        regle.cliquer("Revenir à l'accueil")
        assertTrue(regle.present("Aucun moment prévu."))

        regle.cliquer("+ Ajouter un moment")
        reserver("Piscine")
        regle.onglet("Accueil")
        // Postponing removes the moment from Accueil; Nos moments later lists it as reporté.
        regle.cliquer("Pas cette fois")
        assertTrue(regle.present("Aucun moment prévu."))

        regle.onglet("Nos moments")
        assertTrue(regle.present("Balade"))
        assertTrue(regle.present("Piscine"))
        assertTrue(regle.present("reporté"))
        assertTrue(regle.present("Depuis le début : 0 min au total."))
    }

    @Test
    fun laSemaineSeParcourtEtSeRemplitParJour() {
        regle.creerFamille()
        regle.onglet("Semaine")
        assertTrue(regle.present("CETTE SEMAINE"))
        regle.cliquer("›")
        assertTrue(regle.present("SEMAINE DU"))
        regle.cliquer("‹")
        regle.cliquer("‹")
        regle.cliquer("revenir à cette semaine")
        assertTrue(regle.present("CETTE SEMAINE"))

        // « + ajouter » sur le mercredi de la semaine suivante : le formulaire part de ce jour.
        regle.cliquer("›")
        // Monday of this week plus 9 days: plus 7 gives next Monday, and 2 more gives Wednesday.
        val mercredi = LocalDate.now().with(DayOfWeek.MONDAY).plusDays(9)
        // The third + ajouter node; the assertion after it confirms the form opened on that
        // Wednesday.
        regle.onAllNodesWithText("+ ajouter")[2].performClick()
        assertTrue(regle.present(mercredi.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH))))
        reserver("Goûter")
        assertTrue(regle.present("❤️ Goûter"))
        assertTrue(regle.present("commencer"))
        // Only Wednesday holds a moment, so six of the seven days stay empty.
        assertEquals(6, regle.onAllNodesWithText("Aucun moment prévu").fetchSemanticsNodes().size)

        // Un défi pointé depuis Semaine apparaît sur la carte d'aujourd'hui.
        lireUneHistoire()
        regle.onglet("Semaine")
        regle.cliquer("revenir à cette semaine")
        assertFalse(regle.present("📖 Lire une histoire"))
        // Ticking the challenge for today shows it on today's card. The unchanged empty-day count
        // shows a tick is not counted as a moment.
        regle.cliquer("+")
        assertTrue(regle.present("📖 Lire une histoire"))
        assertEquals(6, regle.onAllNodesWithText("Aucun moment prévu").fetchSemanticsNodes().size)
    }

    @Test
    fun accueilMontreLaSemaineLesDefisEtUneSurprise() {
        regle.creerFamille(prenom = "Léa")
        assertTrue(regle.present("Bonjour Léa 👋"))
        assertTrue(regle.present("moment vécu sur 0 prévu"))
        assertTrue(regle.present("Objectif de la famille : 3 moments par semaine."))

        lireUneHistoire()
        regle.onglet("Accueil")
        assertTrue(regle.present("Défis de la semaine"))
        assertTrue(regle.present("0/3 cette semaine"))
        // cliquer fails unless exactly one node has this text, so this + is the only one on
        // Accueil: the challenge counter.
        regle.cliquer("+")
        assertTrue(regle.present("1/3 cette semaine"))

        // The surprise opens an activity that can be scheduled.
        regle.cliquer("🎲 Surprenez-nous")
        assertTrue(regle.present("Programmer ce moment"))
    }
}
