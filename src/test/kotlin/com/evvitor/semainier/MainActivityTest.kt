/*
 * Tests of the app shell. They check that the login screen comes first without tabs and that each
 * tab shows its title once a family exists. They also check that state survives activity
 * recreation and a landscape switch, and that confirmation messages go on a tap or after 4 s of
 * the Compose test clock.
 */
package com.evvitor.semainier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun demarreSurLaConnexionPuisAccueilEtOnglets() {
        // Personne n'est connecté : l'écran de connexion, sans barre d'onglets.
        regle.texte("Se connecter").assertIsNotEnabled()
        // The tab bar is detected through the label of one of its tabs.
        assertFalse(regle.present("Nos moments"))

        regle.creerFamille(prenom = "Léa")
        assertTrue(regle.present("Bonjour Léa", contient = true))
        // Each tab is paired with a title fragment it must show; the tab name serves as the
        // failure message.
        for ((onglet, titre) in listOf("Semaine" to "CETTE SEMAINE", "Activités" to "Trouver une activité",
            "Nos moments" to "Depuis le début", "Famille" to "CODE FAMILLE", "Accueil" to "Cette semaine")) {
            regle.onglet(onglet)
            assertTrue(onglet, regle.present(titre, contient = true))
        }

        // La session et les données restent après une recréation de l'activité.
        regle.activityRule.scenario.recreate()
        regle.waitForIdle()
        assertTrue(regle.present("Bonjour Léa", contient = true))
    }

    @Test
    fun leMessageSEffaceAuToucherOuApres4s() {
        regle.creerFamille()
        regle.cliquer("+ Ajouter un moment")
        regle.saisir("Ce qu'on fait", "Crêpes")
        regle.cliquer("Réserver ce moment")
        // Touching the message dismisses it at once.
        regle.onNodeWithText("Moment réservé.").performClick()
        assertFalse(regle.present("Moment réservé."))

        regle.texte("Crêpes", contient = true).performClick()
        regle.cliquer("Enregistrer")
        assertTrue(regle.present("Moment modifié."))
        // The test clock moves just past 4 s, so the timed dismissal runs without real waiting.
        regle.mainClock.advanceTimeBy(4_100)
        assertFalse(regle.present("Moment modifié."))
    }

    @Test
    fun uneRotationGardeLEcranOuvert() {
        regle.creerFamille()
        regle.onglet("Famille")
        regle.cliquer("Les défis")
        // Passe par ActivityController.configurationChange, qui suit les configChanges du manifeste.
        RuntimeEnvironment.setQualifiers("+land")
        regle.waitForIdle()
        // The challenges screen is still open after the configuration change.
        assertTrue(regle.present("Défis"))
    }
}
