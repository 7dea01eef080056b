/*
 * Account tests against the server that creerFamille configures. They cover creating a family,
 * refusing a wrong password, joining with the family code, and sending changes made while the
 * server is unreachable at the next exchange. The private helpers chain the navigation through
 * Famille to Paramètres and wait on server calls, so the asserts after them see the finished
 * response.
 */
package com.evvitor.semainier

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.evvitor.semainier.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CompteTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read builds a Prefs on the current activity and sees what the app has
     * just stored.
     */
    private val prefs get() = Prefs(regle.activity)

    private fun parametres() {
        regle.onglet("Famille")
        regle.cliquer("Paramètres")
    }

    private fun synchroniserMaintenant() {
        parametres()
        regle.cliquer("Synchroniser maintenant")
        // Syncing finishes asynchronously. attendre keeps pumping main-thread messages until the
        // in-progress label is gone, for up to 10 s.
        regle.attendre { !regle.present("Synchronisation en cours…") }
    }

    private fun seDeconnecter() {
        parametres()
        regle.cliquer("Se déconnecter")
    }

    private fun seConnecter(email: String, motDePasse: String) {
        regle.cliquer("Connexion")
        // Replacement rather than input, because seConnecter runs twice in a row and the fields
        // still hold the previous attempt.
        regle.texte("Adresse e-mail").performTextReplacement(email)
        regle.texte("Mot de passe").performTextReplacement(motDePasse)
        regle.envoyer("Se connecter")
    }

    @Test
    fun creerUneFamilleDonneSonCodeEtLeRoleAdmin() {
        regle.creerFamille(prenom = "Léa", famille = "Martin")
        // The code must be the upper-cased family name, a dash and five capitals or digits; the
        // code itself serves as the failure message.
        assertTrue(prefs.familleCode, prefs.familleCode.matches(Regex("MARTIN-[A-Z0-9]{5}")))
        regle.onglet("Famille")
        assertTrue(regle.present(prefs.familleCode))
        assertTrue(regle.present("a créé la famille"))
        assertTrue(regle.present("Le second parent n'a pas encore rejoint la famille."))
    }

    @Test
    fun connexionRefuseLeMauvaisMotDePasse() {
        val email = regle.creerFamille(prenom = "Léa")
        seDeconnecter()
        assertNull(prefs.session)

        seConnecter(email, "mauvais-mot")
        assertTrue(regle.present("E-mail ou mot de passe incorrect."))
        assertNull(prefs.session)

        seConnecter(email, "motdepasse")
        assertTrue(regle.present("Bonjour Léa", contient = true))
    }

    @Test
    fun rejoindreAvecLeCodeDonneLesDonneesDeLaFamille() {
        regle.creerFamille(prenom = "Léa")
        val code = prefs.familleCode
        regle.ajouterEnfant("Zoé")
        regle.onglet("Accueil")
        regle.cliquer("+ Ajouter un moment")
        regle.saisir("Ce qu'on fait", "Pique-nique")
        regle.cliquer("Réserver ce moment")
        synchroniserMaintenant()
        seDeconnecter()

        regle.cliquer("Rejoindre")
        // A lower-case code that matches no family must be refused before the real code is tried.
        regle.saisir("Code famille — ex. MARTIN-74KD8", "martin-zzzzz")
        regle.saisir("Prénom", "Paul")
        // nanoTime keeps the e-mail unique on a server that stays up for the whole test run.
        regle.saisir("Adresse e-mail", "paul-${System.nanoTime()}@exemple.fr")
        regle.saisir("Mot de passe", "motdepasse")
        regle.envoyer("Rejoindre")
        assertTrue(regle.present("Ce code famille n'existe pas."))

        // The real code typed in lower case is accepted.
        regle.texte("Code famille — ex. MARTIN-74KD8").performTextReplacement(code.lowercase())
        regle.envoyer("Rejoindre")
        regle.attendre { prefs.derniereSynchro != null }
        assertTrue(regle.present("Bonjour Paul", contient = true))
        assertTrue(regle.present("Pique-nique", contient = true))
        regle.onglet("Famille")
        assertTrue(regle.present("Zoé"))
        assertTrue(regle.present("Léa"))
        assertFalse(regle.present("Le second parent n'a pas encore rejoint la famille."))
    }

    @Test
    fun unChangementHorsConnexionPartAuProchainEchange() {
        val email = regle.creerFamille()
        regle.ajouterEnfant("Tom")
        synchroniserMaintenant()
        val serveur = prefs.serveur
        // ServerSocket(0) borrows a free port and closes it at once. The address then points at a
        // port nobody listens on, so every exchange fails.
        prefs.serveur = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        regle.ajouterEnfant("Zoé")
        regle.cliquer("Tom")
        regle.cliquer("Retirer")
        synchroniserMaintenant()
        assertTrue(regle.present("Pas d'échange avec le serveur", contient = true))

        prefs.serveur = serveur
        // The previous time is kept so the wait below ends only on a new successful exchange, not
        // on the old value.
        val avant = prefs.derniereSynchro
        // The screen is still on Paramètres after synchroniserMaintenant, so the button is tapped
        // directly.
        regle.cliquer("Synchroniser maintenant")
        regle.attendre { prefs.derniereSynchro != avant }
        assertTrue(regle.present("Dernier échange avec le serveur", contient = true))

        // Déconnecté, l'appareil oublie les données de la famille ; elles reviennent du serveur.
        seDeconnecter()
        assertEquals("", prefs.familleCode)
        seConnecter(email, "motdepasse")
        regle.attendre { prefs.derniereSynchro != null }
        regle.onglet("Famille")
        assertTrue(regle.present("Zoé"))
        // Both offline changes reached the server: the added child comes back and the removed one
        // does not.
        assertFalse(regle.present("Tom"))
    }
}
