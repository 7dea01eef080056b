package com.evvitor.semainier.ui

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.semainier.AppEtat
import com.evvitor.semainier.Ecran

@Composable
fun EcranParametres(etat: AppEtat) {
    // Seeded once from prefs; each choice then writes to both the local state (which redraws the
    // screen) and prefs (which persists it).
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
            OptionsChips(
                options = listOf(true to "Oui", false to "Non"),
                selection = rappels,
                onChange = {
                    rappels = it
                    etat.prefs.rappelsActifs = it
                },
            )
            // The delay chips and permission button are hidden when reminders are off, but the
            // stored delay is kept for when they are turned back on.
            if (rappels) {
                Spacer(Modifier.height(10.dp))
                LabelChamp("Délai avant tâche")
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
                        etat.prefs.rappelMinutes = it
                    },
                )
                Spacer(Modifier.height(12.dp))
                val contexte = LocalContext.current
                val gestionnaireAlarmes = contexte.getSystemService(AlarmManager::class.java)
                // canScheduleExactAlarms exists only from Android 12 (S), so the version test must
                // come first; the && stops before the call on older releases.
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
        // Below Android 12 exact alarms need no permission, so this is always true there and the
        // warning card never shows.
        val alarmesExactes = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            gestionnaireAlarmes.canScheduleExactAlarms()
        // The warning only matters when reminders are on.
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
            // An ongoing sync takes priority over the last-sync time; a null time reads as never
            // synced.
            val etatSynchro = if (etat.synchroEnCours) {
                "Synchronisation en cours…"
            } else {
                // Keeps at most 19 characters, which cuts a date'T'time string after the seconds
                // and drops any fraction or zone; shorter strings are kept whole.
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
            BoutonDiscret("Synchroniser maintenant") { etat.synchroniser() }
        }
        Spacer(Modifier.height(8.dp))
        // clickable comes before padding, so the 12 dp vertical padding is part of the touch area.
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
