package com.evvitor.semainier

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.evvitor.semainier.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Lance l'application dans son hôte ici (Robolectric) : le serveur de remplacement démarre, le
 * réglage du serveur pointe sur lui, MainActivity est créée et reprise comme Android le ferait ;
 * le texte du premier écran s'affiche et son image va dans target/ecran.png.
 * Pas un test (surefire ne le lance pas de lui-même) : mvn -q test -Dtest=Demarrage
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun demarrer() {
        Prefs(regle.activity).serveur = StandIn.adresse
        regle.waitForIdle()
        println("Serveur : ${StandIn.adresse}")
        regle.onAllNodes(SemanticsMatcher("a du texte") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> n.config[SemanticsProperties.Text].forEach { println(it.text) } }
        val image = regle.runOnUiThread {
            val vue = regle.activity.window.decorView
            Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888).also { vue.draw(Canvas(it)) }
        }
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Image : target/ecran.png")
    }
}
