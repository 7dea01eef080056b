/*
 * Holds the state that the Compose screens observe: the current screen, the week on display, and
 * the lists read from the local SQLite Base. Each user action writes through Base, then calls
 * recharger() to reload every list, so the derived getters such as semaine, resume and prochain
 * recompute. The writes that affect moments also call Rappels. Sign-in and synchroniser start
 * coroutines on MainScope and make the network call on Dispatchers.IO. Their results are applied
 * back on the main thread. Synchronisation compares Base.modifications before and after the
 * exchange, then either applies the server's data or starts again.
 */
package com.evvitor.semainier

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evvitor.semainier.data.Activite
import com.evvitor.semainier.data.Base
import com.evvitor.semainier.data.Defi
import com.evvitor.semainier.data.Enfant
import com.evvitor.semainier.data.Membre
import com.evvitor.semainier.data.Moment
import com.evvitor.semainier.data.Pointage
import com.evvitor.semainier.data.Prefs
import com.evvitor.semainier.data.Resume
import com.evvitor.semainier.data.Serveur
import com.evvitor.semainier.notif.Rappels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

/**
 * État de l'application, observé par les écrans : tout vient de la base locale, et chaque
 * action l'y écrit avant de recharger les listes. L'échange avec le serveur se fait par-dessus.
 */
class AppEtat(private val context: Context) {
    val prefs = Prefs(context)
    private val base = Base(context)
    /**
     * MainScope runs on the main thread, so any state written after a withContext(Dispatchers.IO)
     * block is written from the main thread.
     */
    private val portee = MainScope()

    /**
     * The first screen depends only on the stored session token: with no token the app opens on
     * Auth.
     */
    var ecran by mutableStateOf<Ecran>(if (prefs.session == null) Ecran.Auth else Ecran.Accueil)
        private set
    /**
     * The setter is public so that screens can clear the message once they have shown it.
     */
    var message by mutableStateOf<String?>(null)
    /**
     * Stays true from the moment entrer starts until its request has finished, whether it
     * succeeded or failed.
     */
    var occupe by mutableStateOf(false)
        private set
    /**
     * Blocks a second synchroniser call while one is running. It is cleared in a finally block.
     */
    var synchroEnCours by mutableStateOf(false)
        private set
    /**
     * Always a Monday, because with(DayOfWeek.MONDAY) stays inside the ISO week: a Sunday moves
     * back six days, never forward.
     */
    var lundi by mutableStateOf(LocalDate.now().with(DayOfWeek.MONDAY))
        private set

    /**
     * Kept private. Screens only reach these lists through the filtered getters and moment().
     */
    private var moments by mutableStateOf(listOf<Moment>())
    private var pointages by mutableStateOf(listOf<Pointage>())
    var enfants by mutableStateOf(listOf<Enfant>())
        private set
    var membres by mutableStateOf(listOf<Membre>())
        private set
    var defis by mutableStateOf(listOf<Defi>())
        private set
    /**
     * Read once from assets when the object is built. recharger() does not reload it.
     */
    val activites = Activite.catalogue(context)

    init {
        // Loads the lists here so that the first composition already sees the stored data.
        recharger()
    }

    /**
     * Reloads all five tables, not only the one that changed. Each assignment causes
     * recomposition. Archived défis are left out by Base.defis().
     */
    private fun recharger() {
        moments = base.moments()
        pointages = base.pointages()
        enfants = base.enfants()
        membres = base.membres()
        defis = base.defis()
    }

    fun aller(e: Ecran) {
        ecran = e
    }

    /**
     * Moves by whole weeks, so lundi remains a Monday.
     */
    fun semainePrecedente() { lundi = lundi.minusWeeks(1) }
    fun semaineSuivante() { lundi = lundi.plusWeeks(1) }
    fun semaineCourante() { lundi = LocalDate.now().with(DayOfWeek.MONDAY) }

    /** Moments de la semaine affichée, dans l'ordre de leur début. */
    val semaine get() = moments.filter { it.debut.toLocalDate() in lundi..lundi.plusDays(6) }.sortedBy { it.debut }
    /**
     * The range is inclusive at both ends, covering Monday to Sunday of the displayed week.
     */
    val pointagesSemaine get() = pointages.filter { it.faitLe in lundi..lundi.plusDays(6) }

    /** Moments vécus ou reportés, les plus récents d'abord. */
    val historique get() = moments.filter { it.estFait || it.statut == "skipped" }.sortedByDescending { it.debut }
    /**
     * The first started moment, in the order Base returns its rows, or null if none has started.
     */
    val enCours get() = moments.firstOrNull { it.estEnCours }
    /**
     * Leaves out planned moments whose end has already passed, then takes the earliest start that
     * remains.
     */
    val prochain get() = moments.filter { it.statut == "planned" && !it.estManque }.minByOrNull { it.debut }

    /** Bilan de cette semaine : les moments reportés ne comptent pas parmi les prévus. */
    val resume: Resume
        get() {
            // Always uses the current week, whatever the value of lundi. Example: 2 done moments
            // of 30 and 45 minutes, 1 planned and 1 skipped give Resume(2, 3, 75).
            val debut = LocalDate.now().with(DayOfWeek.MONDAY)
            val prevus = moments.filter { it.debut.toLocalDate() in debut..debut.plusDays(6) && it.statut != "skipped" }
            val faits = prevus.filter { it.estFait }
            return Resume(faits.size, prevus.size, faits.sumOf { it.minutes })
        }

    /**
     * A linear search of the loaded list. Returns null for an unknown uuid.
     */
    fun moment(uuid: String) = moments.firstOrNull { it.uuid == uuid }
    fun activite(id: Int) = activites.firstOrNull { it.id == id }

    /**
     * Une activité au hasard parmi celles qui tiennent en [dureeMax] minutes et au [lieu] voulu
     * (true = dehors), sans celles que la famille a notées 👎 tant que d'autres conviennent.
     */
    fun surprise(dureeMax: Int? = null, lieu: Boolean? = null): Activite? {
        // A null filter accepts everything. lieu = true requires dehors and false requires dedans,
        // so an activity that allows both passes either filter.
        val possibles = activites.filter {
            (dureeMax == null || it.duree <= dureeMax) && (lieu == null || if (lieu) it.dehors else it.dedans)
        }
        // Every activity linked to a moment rated 1 (👎) at least once.
        val boudees = moments.filter { it.ressenti == 1 }.mapNotNull { it.activiteId }.toSet()
        // If removing the disliked activities leaves nothing, the draw falls back to all matching
        // activities. The result is null only when nothing matches the filters.
        return possibles.filter { it.id !in boudees }.ifEmpty { possibles }.randomOrNull()
    }

    // ── Moments ──────────────────────────────────────────────────────────
    fun enregistrerMoment(
        uuid: String?,
        titre: String,
        debut: LocalDateTime,
        dureePrevue: Int,
        lieu: String,
        description: String,
        enfants: List<String>,
        activiteId: Int?,
    ) {
        // A uuid that is not found is treated as a new moment, and that moment gets a fresh random
        // UUID, not the uuid that was passed in.
        val existant = uuid?.let { moment(it) }
        // copy keeps statut, demarreA, minutesVecues and ressenti from the existing moment. A
        // blank lieu or description is stored as null.
        base.ecrire(
            (existant ?: Moment(UUID.randomUUID().toString(), titre, debut, dureePrevue)).copy(
                titre = titre, debut = debut, dureePrevue = dureePrevue,
                lieu = lieu.trim().ifEmpty { null }, description = description.trim().ifEmpty { null },
                enfants = enfants, activiteId = activiteId,
            )
        )
        // Reloads before the reminders are handled and before leaving for Semaine. The old
        // moment's reminder is cancelled, then all reminders are planned again.
        recharger()
        existant?.let { Rappels.annuler(context, it.uuid) }
        Rappels.replanifierTout(context)
        message = if (existant == null) "Moment réservé." else "Moment modifié."
        aller(Ecran.Semaine)
    }

    fun supprimerMoment(uuid: String) {
        // Base also records the deletion in suppressions, so the next synchronisation sends it.
        base.supprimer("moments", uuid)
        Rappels.annuler(context, uuid)
        recharger()
        message = "Moment supprimé."
        aller(Ecran.Semaine)
    }

    fun demarrer(moment: Moment) {
        // The start instant is kept so that terminer can measure the time actually spent.
        changer(moment.copy(statut = "started", demarreA = Instant.now()))
        aller(Ecran.EnCours(moment.uuid))
    }

    fun terminer(moment: Moment) {
        // Without demarreA the duration is 0. toMinutes truncates, so 89 seconds gives 1 minute.
        val minutes = Duration.between(moment.demarreA ?: Instant.now(), Instant.now()).toMinutes().toInt()
        changer(moment.copy(statut = "done", minutesVecues = minutes))
        aller(Ecran.Termine(moment.uuid))
    }

    /**
     * Only the rating changes. Because it goes through changer, the moment's reminder is cancelled
     * too.
     */
    fun noter(moment: Moment, n: Int) = changer(moment.copy(ressenti = n))

    /**
     * A skipped moment leaves resume's planned count and joins historique.
     */
    fun reporter(moment: Moment) = changer(moment.copy(statut = "skipped"))

    /** Écrit un moment qui n'est plus à venir : ses rappels tombent. */
    private fun changer(moment: Moment) {
        // Writes first, then cancels the reminder, then reloads so that the screens see the new
        // status.
        base.ecrire(moment)
        Rappels.annuler(context, moment.uuid)
        recharger()
    }

    // ── Défis ────────────────────────────────────────────────────────────
    fun enregistrerDefi(defi: Defi) {
        // Base upserts by uuid, so saving an existing défi replaces its row.
        base.ecrire(defi)
        recharger()
    }

    /**
     * Once archived, the défi drops out of defis at the next reload, because Base.defis() reads
     * only rows with archive = 0.
     */
    fun archiverDefi(defi: Defi) = enregistrerDefi(defi.copy(archive = true))

    fun pointer(defi: Defi) {
        // Each call makes a new row with a new UUID, so pointing twice on the same day counts
        // twice.
        base.ecrire(Pointage(UUID.randomUUID().toString(), defi.uuid, LocalDate.now()))
        recharger()
    }

    /** Pointages du défi entre [debut] et [fin], bornes comprises. */
    fun comptePointages(defi: Defi, debut: LocalDate, fin: LocalDate) =
        pointages.filter { it.defiUuid == defi.uuid && it.faitLe in debut..fin }

    // ── Enfants ──────────────────────────────────────────────────────────
    fun enregistrerEnfant(enfant: Enfant) {
        // Upserts by uuid, like every Base write.
        base.ecrire(enfant)
        recharger()
    }

    fun supprimerEnfant(uuid: String) {
        // Records the deletion for the server. Moments whose enfants list holds this uuid are left
        // as they are.
        base.supprimer("enfants", uuid)
        recharger()
    }

    // ── Rappels ──────────────────────────────────────────────────────────
    fun majRappels(actifs: Boolean, minutes: Int) {
        // Saves both settings first. Then the reminders of upcoming planned moments are cancelled,
        // and all reminders are planned again.
        prefs.rappelsActifs = actifs
        prefs.rappelMinutes = minutes
        annulerRappels()
        Rappels.replanifierTout(context)
    }

    // ── Compte et serveur ────────────────────────────────────────────────
    fun connexion(email: String, motDePasse: String) =
        entrer("/connexion", JSONObject().put("email", email).put("motDePasse", motDePasse))

    /**
     * Sends the same parent fields as rejoindreFamille, plus the family name.
     */
    fun creerFamille(prenom: String, nom: String, email: String, motDePasse: String, nomFamille: String) =
        entrer("/familles", parent(prenom, nom, email, motDePasse).put("nomFamille", nomFamille))

    fun rejoindreFamille(prenom: String, nom: String, email: String, motDePasse: String, code: String) =
        entrer("/familles/rejoindre", parent(prenom, nom, email, motDePasse).put("code", code))

    /**
     * Builds the shared body for the two sign-up calls.
     */
    private fun parent(prenom: String, nom: String, email: String, motDePasse: String) =
        JSONObject().put("prenom", prenom).put("nom", nom).put("email", email).put("motDePasse", motDePasse)

    /** Ouvre une session ; en cas de succès, premier échange et accueil. */
    private fun entrer(chemin: String, corps: JSONObject) {
        // Reset before launching, so that a message from an earlier attempt does not stay on
        // screen during the request.
        occupe = true
        message = null
        portee.launch {
            try {
                // Serveur throws Refus for any status other than 200. Refus is an IOException, so
                // the catch below handles it.
                val r = withContext(Dispatchers.IO) { Serveur(prefs.serveur).appeler(chemin, corps) }
                prefs.session = r.getString("jeton")
                prefs.prenom = r.getString("prenom")
                prefs.familleNom = r.getString("familleNom")
                prefs.familleCode = r.getString("familleCode")
                // Opens the home screen first, then starts the first exchange with the session
                // that was just saved.
                aller(Ecran.Accueil)
                synchroniser()
            } catch (e: IOException) {
                // Refus carries the HTTP code. Any other IOException has no code and falls through
                // to the unreachable-server message.
                message = when ((e as? Serveur.Refus)?.code) {
                    400 -> "Il manque une information."
                    401 -> "E-mail ou mot de passe incorrect."
                    404 -> "Ce code famille n'existe pas."
                    409 -> "Cette adresse e-mail est déjà utilisée."
                    else -> "Le serveur est injoignable. Vérifiez votre connexion."
                }
            } finally {
                occupe = false
            }
        }
    }

    /**
     * Envoie les changements locaux puis remplace les données par celles de la famille. Si
     * quelque chose a changé ici pendant l'échange, on recommence pour ne rien perdre.
     */
    fun synchroniser() {
        // Without a session nothing is sent. An exchange already running also makes this call
        // return at once.
        val jeton = prefs.session ?: return
        if (synchroEnCours) return
        synchroEnCours = true
        // The changes and the counter are captured on the main thread, before the call, so that
        // later writes can be detected.
        val envoi = base.changements()
        val modifications = base.modifications
        portee.launch {
            var relancer = false
            try {
                val r = withContext(Dispatchers.IO) { Serveur(prefs.serveur).appeler("/synchro", envoi, jeton) }
                // If the session changed during the call, for example through deconnexion, the
                // response is dropped.
                if (prefs.session != jeton) return@launch
                // A local write during the exchange would be erased by remplacer. So nothing is
                // replaced, and a new exchange sends that write.
                relancer = base.modifications != modifications
                if (!relancer) {
                    // Cancels while the upcoming moments are still in the base. After remplacer, a
                    // moment that was removed could no longer be found.
                    annulerRappels()
                    base.remplacer(r)
                    prefs.familleNom = r.getJSONObject("famille").getString("nom")
                    prefs.familleCode = r.getJSONObject("famille").getString("code")
                    prefs.derniereSynchro = LocalDateTime.now().toString()
                    recharger()
                    Rappels.replanifierTout(context)
                }
            } catch (e: IOException) {
                message = "Pas d'échange avec le serveur : vos changements partiront au prochain."
            } finally {
                synchroEnCours = false
            }
            // Runs after the finally block has cleared synchroEnCours. Otherwise the guard would
            // make the new call return at once.
            if (relancer) synchroniser()
        }
    }

    /** Les rappels des moments qui vont être remplacés ou oubliés : un moment effacé ne sonne plus. */
    private fun annulerRappels() = base.momentsAVenir().forEach { Rappels.annuler(context, it.uuid) }

    /**
     * Reminders are cancelled first, while Base still holds the moments. Then the account fields
     * are cleared, every table is emptied and the app returns to Auth.
     */
    fun deconnexion() {
        annulerRappels()
        prefs.session = null
        prefs.prenom = ""
        prefs.familleNom = ""
        prefs.familleCode = ""
        prefs.derniereSynchro = null
        base.vider()
        recharger()
        aller(Ecran.Auth)
    }
}
