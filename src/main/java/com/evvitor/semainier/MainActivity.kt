/*
 * Sets up the activity and the Compose tree that shows one screen at a time, chosen from
 * etat.ecran. onCreate calls Rappels.creerCanal, asks for the notification permission on Android
 * 13+ without waiting for the answer, then builds AppEtat and hands it to Application. Application
 * resyncs the state on every resume. It draws the EnCours screen full-screen on a dark background
 * and returns early. Every other screen sits in a scrolling column under an optional self-clearing
 * banner, with BarreOnglets laid over the bottom.
 */
package com.evvitor.semainier

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evvitor.semainier.notif.Rappels
import com.evvitor.semainier.ui.EcranAccueil
import com.evvitor.semainier.ui.EcranActivites
import com.evvitor.semainier.ui.EcranAuth
import com.evvitor.semainier.ui.EcranDefis
import com.evvitor.semainier.ui.EcranDetailActivite
import com.evvitor.semainier.ui.EcranEnCours
import com.evvitor.semainier.ui.EcranFamille
import com.evvitor.semainier.ui.EcranHistorique
import com.evvitor.semainier.ui.EcranMoment
import com.evvitor.semainier.ui.EcranParametres
import com.evvitor.semainier.ui.EcranSemaine
import com.evvitor.semainier.ui.EcranTermine
import com.evvitor.semainier.ui.Teintes
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Rappels.creerCanal(this)
        // Android 13+ : sans cette autorisation, aucune notification ne s'affiche.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous: the UI is built right after it, whatever the user
            // answers.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // A new AppEtat is built on each onCreate and is not remembered across activity
        // recreation. It receives the application context, not the activity.
        val etat = AppEtat(applicationContext)
        setContent { Application(etat) }
    }
}

@Composable
fun Application(etat: AppEtat) {
    // Resynchronise quand l'utilisateur revient dans l'app.
    val cycleDeVie = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a different owner swaps the observer. onDispose removes it, so
    // synchroniser is never called after Application leaves composition. Adding an observer to an
    // already resumed lifecycle replays ON_RESUME, so this also syncs once at start.
    DisposableEffect(cycleDeVie) {
        val observeur = LifecycleEventObserver { _, evenement ->
            if (evenement == Lifecycle.Event.ON_RESUME) etat.synchroniser()
        }
        cycleDeVie.addObserver(observeur)
        onDispose { cycleDeVie.removeObserver(observeur) }
    }

    // Read once, so the early-return branch, the when and the tab bar all see the same screen.
    // Being a val also allows the smart casts to Ecran.EnCours and the other types.
    val ecran = etat.ecran

    // Écran en cours : plein écran sur fond sombre, icônes claires sur les
    // barres système, sans barre d'onglets.
    if (ecran is Ecran.EnCours) {
        val vue = LocalView.current
        // With the Unit key this runs when the EnCours branch enters composition and is disposed
        // when any other screen replaces it. It is not rerun when moving between two EnCours
        // screens. Disposal puts the dark system-bar icons back for the light Teintes.fond
        // background.
        DisposableEffect(Unit) {
            val fenetre = (vue.context as Activity).window
            val controle = WindowCompat.getInsetsController(fenetre, vue)
            controle.isAppearanceLightStatusBars = false
            controle.isAppearanceLightNavigationBars = false
            onDispose {
                controle.isAppearanceLightStatusBars = true
                controle.isAppearanceLightNavigationBars = true
            }
        }
        Box(Modifier.fillMaxSize().background(Teintes.nuitProfonde), contentAlignment = Alignment.TopStart) {
            EcranEnCours(etat, ecran.uuid)
        }
        // The column, message banner and tab bar are never composed for this screen.
        return
    }

    Box(Modifier.fillMaxSize().background(Teintes.fond), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .padding(bottom = 90.dp) // un peu de place pour la barre d'onglets
        ) {

        // The banner only exists while etat.message is non-null. A tap clears it, which removes
        // the banner and cancels its timer.
        etat.message?.let { texte ->
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Teintes.vert)
                    .clickable { etat.message = null }.padding(14.dp)
            ) { Text(texte, color = Color.White, fontSize = 13.sp) }
            Spacer(Modifier.padding(6.dp))
            // Efface le message après 4 s s'il n'a pas été remplacé entre-temps.
            LaunchedEffect(texte) { delay(4000); if (etat.message == texte) etat.message = null }
        }

        // The EnCours branch is empty because that case already returned above.
        when (ecran) {
            is Ecran.Auth -> EcranAuth(etat)
            is Ecran.Accueil -> EcranAccueil(etat)
            is Ecran.Semaine -> EcranSemaine(etat)
            is Ecran.Activites -> EcranActivites(etat)
            is Ecran.Historique -> EcranHistorique(etat)
            is Ecran.Famille -> EcranFamille(etat)
            is Ecran.Parametres -> EcranParametres(etat)
            is Ecran.Defis -> EcranDefis(etat)
            is Ecran.FormMoment -> EcranMoment(etat, ecran)
            is Ecran.Termine -> EcranTermine(etat, ecran.uuid)
            is Ecran.DetailActivite -> EcranDetailActivite(etat, ecran.id)
            is Ecran.EnCours -> { /* géré plus haut, en plein écran */ }
        }
        } // end Column scroll

        // Barre d'onglets collée en bas (masquée sur l'écran de connexion).
        if (ecran !is Ecran.Auth) {
            // align comes from the enclosing Box scope. It pins the bar to the bottom, drawn over
            // the scrolling column.
            BarreOnglets(etat, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Navigation par onglets en bas de l'écran. */
@Composable
private fun BarreOnglets(etat: AppEtat, modifier: Modifier = Modifier) {
    // Each entry is icon, label and the screen value passed to etat.aller. The list is rebuilt on
    // every recomposition.
    val onglets = listOf(
        Triple("🏠", "Accueil", Ecran.Accueil),
        Triple("🗓️", "Semaine", Ecran.Semaine),
        Triple("🎨", "Activités", Ecran.Activites),
        Triple("❤️", "Nos moments", Ecran.Historique),
        Triple("👨‍👩‍👧", "Famille", Ecran.Famille)
    )
    Row(
        modifier.fillMaxWidth().background(Teintes.fond)
            .navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        onglets.forEach { (icone, libelle, ecran) ->
            val actif = etat.ecran::class == ecran::class
            Column(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (actif) Teintes.ambrePale else Color.Transparent)
                    .clickable { etat.aller(ecran) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(icone, fontSize = 18.sp)
                // maxLines = 1 keeps long labels such as "Nos moments" to one line in their narrow
                // tabs.
                Text(libelle, fontSize = 10.sp, maxLines = 1,
                    color = if (actif) Teintes.ambreEncre else Teintes.encrePale,
                    fontWeight = if (actif) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
