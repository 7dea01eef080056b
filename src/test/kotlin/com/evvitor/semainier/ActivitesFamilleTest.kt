/*
 * Robolectric UI tests that drive MainActivity through the helpers in Aides. Each test first
 * creates a family against the configured server, because the app opens on the login screen. It
 * then taps tabs and chips by their visible text and checks the results with present. The tests
 * cover combining activity filters, scheduling an activity, editing a child, and adding, ticking
 * and archiving challenges.
 */
package com.evvitor.semainier

import androidx.compose.ui.test.assertIsNotSelected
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

@RunWith(RobolectricTestRunner::class)
class ActivitesFamilleTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun filtrerLesActivitesEtEnProgrammerUne() {
        regle.creerFamille()
        // The birth year gives Hugo an age. FiltresCarte skips children without one, so without
        // the year the age chip clicked further down would not exist.
        regle.ajouterEnfant("Hugo", annee = 2014)

        regle.onglet("Activités")
        // Each filter narrows the list: 16 in all, then 8 outdoors, 4 of those free, and 1 within
        // 15 minutes.
        assertTrue(regle.present("16 activités"))
        regle.cliquer("dehors")
        assertTrue(regle.present("8 activités"))
        regle.cliquer("gratuit")
        assertTrue(regle.present("4 activités"))
        regle.cliquer("15 min max")
        assertTrue(regle.present("1 activité"))
        // La carte des filtres montre les choix faits.
        regle.texte("dehors").assertIsSelected()
        regle.texte("gratuit").assertIsSelected()
        // Surprenez-nous tire parmi ce qui reste : une seule activité, dehors, gratuite, 15 min.
        regle.cliquer("🎲 SURPRENEZ-NOUS")
        // With a single activity left, the draw has only one possible result, so its title can be
        // asserted.
        assertTrue(regle.present("Cache-cache"))
        assertTrue(regle.present("Programmer ce moment"))

        regle.onglet("Activités")
        // Place and duration chips set their value instead of toggling, so these clicks leave
        // dehors and 15 min on whatever state the tab reopens with.
        regle.cliquer("dehors")
        regle.cliquer("15 min max")
        // Matching on the avatar prefix picks the child's age chip without writing an age that
        // changes with the current year.
        regle.cliquer("🙂 ", contient = true)
        assertTrue(regle.present("0 activité"))
        regle.cliquer("Tout afficher")
        assertTrue(regle.present("16 activités"))
        // Tout afficher clears the place filter too, not only the count.
        regle.texte("dehors").assertIsNotSelected()

        regle.cliquer("Balade nature", contient = true)
        assertTrue(regle.present("Déroulement"))
        regle.cliquer("Programmer ce moment")
        assertTrue(regle.present("🌳 D'après l'activité Balade nature"))
        // Programming from an activity prefills the form's title and selects the 1 h duration
        // chip.
        regle.texte("1 h").assertIsSelected()
        regle.cliquer("Réserver ce moment")
        regle.onglet("Accueil")
        assertTrue(regle.present("🌳 Balade nature"))

        regle.onglet("Activités")
        regle.cliquer("Puzzle géant", contient = true)
        regle.cliquer("🎲 Une autre idée")
        assertTrue(regle.present("Programmer ce moment"))
    }

    @Test
    fun ajouterModifierEtRetirerUnEnfant() {
        regle.creerFamille(famille = "Martin")
        regle.onglet("Famille")
        assertTrue(regle.present("Martin"))
        regle.cliquer("+ Ajouter un enfant")
        regle.saisir("Prénom", "Zoé")
        regle.cliquer("🦊")
        regle.cliquer("2018")
        regle.cliquer("Enregistrer")
        assertTrue(regle.present("Zoé"))
        assertTrue(regle.present("🦊"))
        // The expected age follows the current year, so the assertion holds whatever year the test
        // runs.
        assertTrue(regle.present("${java.time.LocalDate.now().year - 2018} ans"))

        regle.cliquer("Zoé")
        // Replaces the field content, whereas saisir appends with performTextInput.
        regle.texte("Prénom").performTextReplacement("Zoé-Lou")
        regle.cliquer("Enregistrer")
        assertTrue(regle.present("Zoé-Lou"))

        regle.cliquer("Zoé-Lou")
        regle.cliquer("Retirer")
        // A substring check, so neither Zoé nor Zoé-Lou may remain.
        assertFalse(regle.present("Zoé", contient = true))

        regle.cliquer("Paramètres")
        assertTrue(regle.present("Synchroniser maintenant"))
    }

    @Test
    fun ajouterPointerEtArchiverDesDefis() {
        regle.creerFamille()
        regle.onglet("Famille")
        regle.cliquer("Les défis")
        regle.cliquer("+ Ajouter un défi")
        regle.saisir("Intitulé", "Ranger ensemble")
        regle.cliquer("3 fois")
        regle.cliquer("par mois")
        regle.cliquer("Ajouter")
        assertTrue(regle.present("Ranger ensemble"))
        assertTrue(regle.present("0/3 ce mois-ci"))

        regle.cliquer("+ Ajouter un défi")
        regle.cliquer("🎲 Faire un jeu ensemble · 2 par semaine")
        assertTrue(regle.present("0/2 cette semaine"))

        // Takes the second + node; the next assertion shows it belongs to the weekly challenge.
        regle.onAllNodesWithText("+")[1].performClick()
        assertTrue(regle.present("1/2 cette semaine"))
        regle.onAllNodesWithText("archiver")[0].performClick()
        assertFalse(regle.present("Ranger ensemble"))
        // Archiving the first challenge leaves a single archiver button.
        assertEquals(1, regle.onAllNodesWithText("archiver").fetchSemanticsNodes().size)
    }
}
