/*
 * Renders four Compose screens (moment history, challenges, settings and the family page) plus a
 * child form used only by the family page. Every screen reads its data from the AppEtat it
 * receives and hands each user action back to it through calls such as enregistrerEnfant,
 * enregistrerDefi, archiverDefi, majRappels, synchroniser or aller, so nothing is stored directly
 * here. Form fields and open or closed flags live in remember-backed state local to each
 * composable. The screen that owns that state resets it after a save or a cancel.
 */
package com.evvitor.semainier.ui

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran
import com.evvitor.semainier.data.Defi
import com.evvitor.semainier.data.Enfant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

// History screen: lists the moments lived and the totals for the week.
@Composable
fun EcranHistorique(etat: AppEtat) {
    // Locale.FRENCH produces lowercase weekday and month names, which is why the date line below
    // capitalises only its first character.
    val formatDate = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    // Only moments marked done count toward the all-time total. Postponed ones stay in the list
    // below but add no minutes.
    val faits = etat.historique.filter { it.estFait }
    val minutesTotales = faits.sumOf { it.minutes }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Titre("Nos moments")
        Carte(fond = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Text("CETTE SEMAINE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(10.dp))
            // The plural "s" is added only when the count is above 1, so 0 and 1 read "moment" and
            // 2 reads "moments".
            Text("❤️ ${etat.resume.faits} moment${if (etat.resume.faits > 1) "s" else ""} ensemble",
                color = Color.White, fontSize = 16.sp)
            Text("⏱️ ${duree(etat.resume.minutes)} en famille", color = Color.White, fontSize = 16.sp)
            // Shows the same weekly minute figure from etat.resume as the line above, worded
            // differently.
            Text("📵 ${duree(etat.resume.minutes)} sans téléphone",
                color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            // This total sums every done moment in the whole history, so it can be larger than the
            // weekly figures above, which come from etat.resume.
            Text("Depuis le début : ${duree(minutesTotales)} au total.",
                color = Teintes.encrePale, fontSize = 12.sp)
        }
        // With an empty history only this placeholder appears, because the forEach below then
        // draws nothing.
        if (etat.historique.isEmpty()) Vide("Rien encore. Le premier moment vécu apparaîtra ici.")
        etat.historique.forEach { m ->
            val qui = etat.enfants.filter { it.uuid in m.enfants }.joinToString(" + ") { it.prenom }
            // A null activiteId skips the lookup entirely. When act ends up null, the heart emoji
            // is shown in its place.
            val act = m.activiteId?.let { etat.activite(it) }
            Carte(padding = PaddingValues(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(act?.emoji ?: "❤️", fontSize = 22.sp)
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        // Capitalises the first letter of the French weekday, so a date that
                        // formats starting with a lowercase day name is shown starting with a
                        // capital.
                        Text(m.debut.format(formatDate).replaceFirstChar { it.uppercase() },
                            color = Teintes.encrePale, fontSize = 11.sp)
                        Text(m.titre, color = Teintes.encre, fontSize = 15.sp)
                        Text(qui.ifEmpty { "toute la famille" }, color = Teintes.encreDouce, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Done moments show their duration and, when ressentiEmoji returns a
                        // value, that emoji. Any other moment shows only the "reporté" label and
                        // no duration.
                        if (m.estFait) {
                            Text(duree(m.minutes), color = Teintes.encreDouce,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            m.ressentiEmoji()?.let { Text(it, fontSize = 16.sp) }
                        } else {
                            Text("reporté", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

// ---------- Enfants ----------
/** Formulaire partagé d'ajout / modification d'un enfant. Transmet
 * l'enfant construit via [onEnregistrer]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FormulaireEnfant(
    enfant: Enfant?,                  // null = création, sinon modification
    onEnregistrer: (Enfant) -> Unit,
    onSupprimer: (() -> Unit)?,
    onAnnuler: () -> Unit,
) {
    // The list is rebuilt on each recomposition. AVATAR_DEFAUT is its first entry, so a new child
    // starts with a button already highlighted.
    val AVATARS = listOf("🙂", "😃", "🦊", "🐼", "🦁", "🐧", "🦄", "🐢", "🌟", "🚀", "🌸", "⚽")
    val AVATAR_DEFAUT = "🙂"

    // Keying remember on enfant resets all three fields whenever the form receives a different
    // child, for example when switching from one child to another or to creation (null). Without
    // the key, the previous entry would be kept.
    var prenom by remember(enfant) { mutableStateOf(enfant?.prenom ?: "") }
    var avatar by remember(enfant) { mutableStateOf(enfant?.avatar ?: AVATAR_DEFAUT) }
    var naissance by remember(enfant) { mutableStateOf(enfant?.naissance) }

    Carte {
        Champ(prenom, "Prénom") { prenom = it }
        Spacer(Modifier.height(12.dp))
        SousTitre("Avatar")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (g in AVATARS) {
                // The selected avatar gets the nuit background and white text. Every other avatar
                // uses the plain fond colours.
                val sel = g == avatar
                Button(
                    { avatar = g }, Modifier.size(52.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (sel) Teintes.nuit else Teintes.fond,
                        contentColor = if (sel) Color.White else Teintes.encre,
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) { Text(g, fontSize = 22.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SousTitre("Année de naissance — sert à proposer les bonnes activités")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Offers a fixed range of twelve years, 2014 through 2025. A stored birth year outside
            // this range highlights no button but is kept unless another year is tapped.
            for (y in 2014..2025) {
                // Only the year is compared, so a stored date in any month still highlights its
                // year. Tapping a button replaces the whole date with 1 January of that year.
                val sel = y == naissance?.year
                Button(
                    { naissance = LocalDate.of(y, 1, 1) }, Modifier.height(36.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (sel) Teintes.nuit else Teintes.fond,
                        contentColor = if (sel) Color.White else Teintes.encre,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text(y.toString(), fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Saving stays disabled while the first name is empty or only whitespace, so a blank name
        // never reaches onEnregistrer.
        BoutonPrincipal(
            "Enregistrer",
            enabled = prenom.isNotBlank(),
        ) {
            // When editing, the existing Enfant is reused, so its uuid and any other fields
            // survive the copy. When creating, a new Enfant gets a random UUID. The prenom given
            // here is then overwritten by the trimmed value.
            val base = enfant ?: Enfant(uuid = UUID.randomUUID().toString(), prenom = prenom)
            // Trimming happens only at save: a name typed with surrounding spaces is stored
            // without them.
            onEnregistrer(base.copy(prenom = prenom.trim(), naissance = naissance, avatar = avatar))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BoutonDiscret("Annuler", Modifier.weight(1f), onAnnuler)
            // "Retirer" appears only when onSupprimer is non-null, which the family screen passes
            // only when editing an existing child.
            onSupprimer?.let { BoutonDiscret("Retirer", Modifier.weight(1f), it) }
        }
    }
}

/** Écran des défis : liste, archivage et ajout d'un défi. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EcranDefis(etat: AppEtat) {
    // The add-form fields are remembered at screen level, so they persist while the form is closed
    // and reopened. After a save only titre is cleared, so emoji, count and period carry over to
    // the next challenge.
    var ajoutOuvert by remember { mutableStateOf(false) }
    var titre by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("⭐") }
    // The form starts at two times per week.
    var cible by remember { mutableStateOf(2) }
    var hebdo by remember { mutableStateOf(true) }

    // Idées de défis toutes prêtes : icône, intitulé, et (nombre de fois, par semaine).
    val idees = listOf(
        Triple("📖", "Lire une histoire", 3 to true),
        Triple("🎲", "Faire un jeu ensemble", 2 to true),
        Triple("📵", "Une heure sans téléphone", 3 to true),
        Triple("🧠", "Une heure sans penser au travail", 2 to true),
        Triple("🚴", "Une sortie tous ensemble", 2 to false),
        Triple("🍿", "Une soirée film à la maison", 1 to false),
    )

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The arrow returns to the family screen, which is where the challenges screen is opened
        // from.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Famille) },
            )
            Titre("Défis")
        }
        // For each challenge, LigneDefi draws its row, then an "archiver" link passes that same
        // Defi to etat.archiverDefi.
        etat.defis.forEach { d ->
            LigneDefi(etat, d)
                    Text(
                        "archiver",
                        color = Teintes.encrePale,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable { etat.archiverDefi(d) },
                    )
                }

        // While closed, only the add button shows. The ready-made ideas below sit in the same
        // branch as the form, so they appear only while it is open.
        if (!ajoutOuvert) {
            BoutonDiscret("+ Ajouter un défi") { ajoutOuvert = true }
        } else {
            Carte {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Champ(emoji, "Emoji", Modifier.weight(0.4f)) { emoji = it }
                    Champ(titre, "Intitulé", Modifier.weight(1f)) { titre = it }
                }
                Spacer(Modifier.height(12.dp))
                SousTitre("Combien de fois")
                Spacer(Modifier.height(6.dp))
                // Exactly one count from 1 to 7 is highlighted, the one equal to cible. Tapping a
                // pill replaces cible.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (1..7).forEach { n ->
                        Pastille("$n fois", cible == n) { cible = n }
                    }
                }
                Spacer(Modifier.height(12.dp))
                SousTitre("Sur quelle période")
                Spacer(Modifier.height(6.dp))
                // Both pills are driven by the single hebdo flag, so exactly one of them is always
                // selected.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Pastille("par semaine", hebdo) { hebdo = true }
                    Pastille("par mois", !hebdo) { hebdo = false }
                }
                Spacer(Modifier.height(14.dp))
                BoutonPrincipal("Ajouter", enabled = titre.isNotBlank()) {
                    // The period is stored as the text "week" when hebdo is true and "month"
                    // otherwise. For example, 3 fois par semaine gives a Defi with "week" and 3.
                    // The emoji field is passed through as typed.
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), titre.trim(), emoji, if (hebdo) "week" else "month", cible))
                    titre = ""
                    ajoutOuvert = false
                }
                Spacer(Modifier.height(8.dp))
                BoutonDiscret("Annuler") { ajoutOuvert = false }
            }

            // Un appui sur une idée l'enregistre directement comme défi.
            SousTitre("Idées")
            // In each idea, reglage.first is the count and reglage.second the weekly flag. For
            // example, the film-evening idea saves count 1 with "month". A tap saves the idea and
            // closes the form without touching the typed fields.
            idees.forEach { (icone, libelle, reglage) ->
                Carte(padding = PaddingValues(12.dp), fond = Teintes.gris, onClick = {
                    etat.enregistrerDefi(
                        Defi(
                            UUID.randomUUID().toString(), libelle, icone,
                            if (reglage.second) "week" else "month", reglage.first,
                        )
                    )
                    ajoutOuvert = false
                }) {
                    // Builds the same period wording as the pills, from the same flag.
                    Text(
                        "$icone $libelle · ${reglage.first} ${if (reglage.second) "par semaine" else "par mois"}",
                        color = Teintes.encreDouce,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

@Composable
fun EcranParametres(etat: AppEtat) {
    // Both values are read from prefs only on first composition, since remember has no key. After
    // that, the local copies drive the display.
    var rappels by remember { mutableStateOf(etat.prefs.rappelsActifs) }
    var minutes by remember { mutableStateOf(etat.prefs.rappelMinutes) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Famille) },
            )
            Titre("Paramètres")
        }
        Carte {
            SousTitre("Rappels")
            Spacer(Modifier.height(8.dp))
            LabelChamp("Activer les rappels")
            // Each change updates the local copy for immediate display, then passes both current
            // values to majRappels. Turning reminders off keeps the chosen delay.
            OptionsChips(
                options = listOf(true to "Oui", false to "Non"),
                selection = rappels,
                onChange = {
                    rappels = it
                    etat.majRappels(it, minutes)
                },
            )
            // The delay chips and the permission button are shown only while reminders are
            // enabled.
            if (rappels) {
                Spacer(Modifier.height(10.dp))
                LabelChamp("Délai avant tâche")
                // Delays are in minutes and range from 0 (labelled "à l'heure") to 120 (labelled
                // "1 h" times two, shown as "2 h").
                OptionsChips(
                    options = listOf(
                        0 to "à l'heure",
                        5 to "5 min",
                        15 to "15 min",
                        30 to "30 min",
                        60 to "1 h",
                        120 to "2 h",
                    ),
                    selection = minutes,
                    onChange = {
                        minutes = it
                        etat.majRappels(rappels, it)
                    },
                )
                Spacer(Modifier.height(12.dp))
                val contexte = LocalContext.current
                val gestionnaireAlarmes = contexte.getSystemService(AlarmManager::class.java)
                // canScheduleExactAlarms exists from Android 12 (API 31, S) onward. The version
                // test comes first, so the && short-circuits and older versions never call it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !gestionnaireAlarmes.canScheduleExactAlarms()
                ) {
                    BoutonDiscret("Autoriser les rappels à l'heure exacte") {
                        // Ouvre l'écran système où l'utilisateur autorise les alarmes exactes.
                        contexte.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${contexte.packageName}"),
                            ),
                        )
                    }
                }
            }
        }
        val contexte = LocalContext.current
        val gestionnaireAlarmes = contexte.getSystemService(AlarmManager::class.java)
        // Before Android 12, exact alarms count as allowed, so the warning below never shows on
        // those versions.
        val alarmesExactes = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            gestionnaireAlarmes.canScheduleExactAlarms()
        // The warning appears only when reminders are on and exact alarms are not allowed. It sits
        // outside the reminders card, below it.
        if (!alarmesExactes && rappels) {
            Carte(fond = Teintes.ambrePale) {
                Text(
                    "Vos rappels peuvent arriver avec quelques minutes de retard.",
                    color = Teintes.ambreEncre,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                BoutonPrincipal("Autoriser les rappels à l'heure exacte") {
                    // Ouvre l'écran système où l'utilisateur autorise les alarmes exactes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        contexte.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${contexte.packageName}"),
                            ),
                        )
                    }
                }
            }
        }
        Carte {
            SousTitre("Synchronisation")
            Spacer(Modifier.height(8.dp))
            // While a sync runs, the progress text replaces the last-sync line.
            val etatSynchro = if (etat.synchroEnCours) {
                "Synchronisation en cours…"
            } else {
                // take(19) keeps at most the first 19 characters, and each 'T' becomes a space. A
                // string in ISO local date-time form therefore shows its date and time to the
                // second. A null value falls through to "Jamais synchronisé.".
                etat.prefs.derniereSynchro?.let {
                    "Dernier échange avec le serveur : " +
                        it.take(19).replace('T', ' ')
                } ?: "Jamais synchronisé."
            }
            Text(
                etatSynchro,
                color = Teintes.encreDouce,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "L'application fonctionne sans réseau : ce qui est saisi hors connexion " +
                    "part au prochain échange.",
                color = Teintes.encrePale,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Starts a sync on demand. Progress then shows through etat.synchroEnCours on the next
            // recomposition.
            BoutonDiscret("Synchroniser maintenant") { etat.synchroniser() }
        }
        Spacer(Modifier.height(8.dp))
        // clickable is applied before padding, so the tappable area covers the full-width row
        // including its vertical padding.
        Text(
            "Se déconnecter",
            color = Teintes.encrePale,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { etat.deconnexion() }
                .padding(vertical = 12.dp),
        )
    }
}

@Composable
fun EcranFamille(etat: AppEtat) {
    // Enfant en cours d'édition (null = aucun enfant édité).
    var enEdition by remember { mutableStateOf<Enfant?>(null) }
    // True while the form is open for a new child. Each handler below clears enEdition when it
    // sets this flag, and the reverse, so the form is never in both modes at once.
    var ajout by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty family name falls back to "Ma famille".
        Titre(
            texte = etat.prefs.familleNom.ifEmpty { "Ma famille" },
        )

        // Code à donner au second parent.
        Carte(fond = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("CODE FAMILLE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(6.dp))
                // An empty family code, for instance before one is set, is shown as a dash.
                Text(
                    etat.prefs.familleCode.ifEmpty { "—" },
                    color = Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "L'autre parent installe l'application, choisit « Rejoindre » et saisit ce code.",
                    color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            }
        }

        SousTitre("Les parents")
        etat.membres.forEach { m ->
            Carte(padding = PaddingValues(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A circle holding the uppercased first letter of the parent's first name. An
                    // empty first name leaves the circle blank.
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(Teintes.gris),
                        contentAlignment = Alignment.Center,
                    ) { Text(m.prenom.take(1).uppercase(), color = Teintes.encreDouce, fontWeight = FontWeight.Bold) }
                    Column(Modifier.weight(1f)) {
                        Text(m.prenom, color = Teintes.encre, fontSize = 15.sp)
                        Text(m.email, color = Teintes.encrePale, fontSize = 11.sp)
                    }
                    // Only a member whose role is exactly "admin" gets the "a créé la famille"
                    // label.
                    if (m.role == "admin") {
                        Text("a créé la famille", color = Teintes.encrePale, fontSize = 10.sp)
                    }
                }
            }
        }
        // The hint shows while there are fewer than two members, including when the list is empty.
        if (etat.membres.size < 2) {
            Carte(fond = Teintes.ambrePale) {
                Text(
                    "Le second parent n'a pas encore rejoint la famille.",
                    color = Teintes.encre, style = TypoJour.bodySmall,
                )
            }
        }

        SousTitre("Les enfants")
        etat.enfants.forEach { e ->
            Carte(padding = PaddingValues(14.dp), onClick = { enEdition = e; ajout = false }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(e.avatar, fontSize = 22.sp)
                    Column(Modifier.weight(1f)) {
                        Text(e.prenom, color = Teintes.encre, fontSize = 15.sp)
                        // The age line is drawn only when age is non-null, for example when a
                        // birth year is known.
                        e.age?.let { Text("$it ans", color = Teintes.encrePale, fontSize = 11.sp) }
                    }
                    Text("✎", color = Teintes.encrePale)
                }
            }
        }

        // Formulaire d'édition / ajout.
        val edite = enEdition
        // edite is a local copy because a delegated var cannot be smart-cast. A null edite with
        // ajout true means the form creates a new child.
        if (edite != null || ajout) {
            // Saving closes the form in either mode. onSupprimer is built only when editing: it
            // deletes by uuid and clears enEdition.
            FormulaireEnfant(
                enfant = edite,
                onEnregistrer = {
                    etat.enregistrerEnfant(it)
                    enEdition = null
                    ajout = false
                },
                onSupprimer = edite?.let { c -> { etat.supprimerEnfant(c.uuid); enEdition = null } },
                onAnnuler = { enEdition = null; ajout = false },
            )
        } else {
            // Opening an add also clears enEdition, so the form starts empty rather than prefilled
            // with a child.
            BoutonDiscret("+ Ajouter un enfant") { ajout = true; enEdition = null }
        }

        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons switch screens through etat.aller, sharing the row equally by weight.
            BoutonDiscret("Les défis", Modifier.weight(1f)) { etat.aller(Ecran.Defis) }
            BoutonDiscret("Paramètres", Modifier.weight(1f)) { etat.aller(Ecran.Parametres) }
        }
    }
}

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
