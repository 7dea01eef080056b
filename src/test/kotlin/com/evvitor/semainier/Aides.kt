package com.evvitor.semainier

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.evvitor.semainier.data.Prefs
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/** Le serveur de remplacement (stubs/serveur.js), lancé une fois sur un port libre de cette machine. */
object StandIn {
    val adresse: String by lazy {
        val p = ProcessBuilder("node", "stubs/serveur.js", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().trim()
    }
}

typealias Regle = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Le nœud qui porte ce texte, amené à l'écran dans la colonne qui défile, au-dessus de la barre
 * d'onglets qui en recouvre le bas (comme le ferait un doigt).
 */
fun Regle.texte(t: String, contient: Boolean = false): SemanticsNodeInteraction = noeud(hasText(t, substring = contient))

fun Regle.noeud(quoi: SemanticsMatcher): SemanticsNodeInteraction {
    val noeud = onNode(quoi)
    val colonne = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    if (generateSequence(noeud.fetchSemanticsNode()) { it.parent }.any { colonne.matches(it) }) {
        noeud.performScrollTo()
        val defile = onNode(colonne)
        val barre = 100 * activity.resources.displayMetrics.density
        val cache = noeud.fetchSemanticsNode().boundsInRoot.bottom - (defile.fetchSemanticsNode().boundsInRoot.bottom - barre)
        if (cache > 0) defile.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, cache) }
    }
    return noeud
}

fun Regle.cliquer(t: String, contient: Boolean = false) { texte(t, contient).performClick() }

fun Regle.saisir(champ: String, valeur: String) { texte(champ).performTextInput(valeur) }

/** Touche un onglet de la barre du bas. */
fun Regle.onglet(nom: String) { onNodeWithText(nom).performClick() }

/** Ajoute un enfant depuis Famille, avec son année de naissance si elle est donnée. */
fun Regle.ajouterEnfant(prenom: String, annee: Int? = null) {
    onglet("Famille")
    cliquer("+ Ajouter un enfant")
    saisir("Prénom", prenom)
    if (annee != null) cliquer("$annee")
    cliquer("Enregistrer")
}

fun Regle.present(t: String, contient: Boolean = false) =
    onAllNodesWithText(t, substring = contient).fetchSemanticsNodes().isNotEmpty()

/**
 * Attend qu'un appel au serveur ait abouti : sous Robolectric le test tourne sur le fil principal,
 * où la suite de l'appel n'arrive que quand on laisse passer ses messages (waitForIdle).
 */
fun Regle.attendre(condition: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < limite) { "Condition toujours fausse après 10 s" }
        Thread.sleep(20)
    }
}

/** Touche le bouton d'un appel au serveur et attend la réponse : il reste désactivé jusque-là. */
fun Regle.envoyer(bouton: String) {
    val quoi = hasText(bouton) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    noeud(quoi).performClick()
    attendre { onAllNodes(quoi).fetchSemanticsNodes().all { SemanticsProperties.Disabled !in it.config } }
}

/** Choisit le jour et l'heure d'un moment par les sélecteurs d'Android, comme l'utilisateur. */
fun Regle.choisirDebut(jour: LocalDate, heure: LocalTime) {
    val bouton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    noeud(bouton and SemanticsMatcher("un jour") { n -> n.config[SemanticsProperties.Text].any { it.text.matches(Regex("\\S+ \\d{1,2} \\S+")) } }).performClick()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        updateDate(jour.year, jour.monthValue - 1, jour.dayOfMonth)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    noeud(bouton and SemanticsMatcher("une heure") { n -> n.config[SemanticsProperties.Text].any { it.text.matches(Regex("\\d{1,2}h\\d{2}")) } }).performClick()
    (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(heure.hour, heure.minute)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    waitForIdle()
}

/** Crée une famille depuis l'écran de connexion et attend le premier échange ; rend l'e-mail du parent. */
fun Regle.creerFamille(prenom: String = "Léa", famille: String = "Martin"): String {
    val prefs = Prefs(activity)
    prefs.serveur = StandIn.adresse
    val email = "${UUID.randomUUID()}@exemple.fr"
    cliquer("Créer")
    saisir("Prénom", prenom)
    saisir("Nom de la famille", famille)
    saisir("Adresse e-mail", email)
    saisir("Mot de passe", "motdepasse")
    envoyer("Créer ma famille")
    attendre { prefs.derniereSynchro != null }
    waitForIdle()
    return email
}
