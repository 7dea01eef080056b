/*
 * Robolectric tests that write Moment, Defi and Pointage records through Base and then check what
 * an AppEtat built after those writes derives from them. The checks cover the weekly summary and
 * history, missed moments and the next one, the filtered random pick, and pointage counts within
 * an inclusive date window.
 */
package com.evvitor.semainier

import androidx.test.core.app.ApplicationProvider
import com.evvitor.semainier.data.Base
import com.evvitor.semainier.data.Defi
import com.evvitor.semainier.data.Moment
import com.evvitor.semainier.data.Pointage
import com.evvitor.semainier.data.Resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class ReglesTest {
    private val contexte = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val base = Base(contexte)
    /**
     * with(DayOfWeek.MONDAY) gives this week's Monday, so plusDays(6) is Sunday and minusDays(1)
     * or plusDays(7) fall in the neighbouring weeks.
     */
    private val lundi = LocalDate.now().with(DayOfWeek.MONDAY)
    /**
     * Every moment starts at 10:00 on the given day.
     */
    private fun a(jour: LocalDate) = LocalDateTime.of(jour, LocalTime.of(10, 0))

    @Test
    fun leBilanDeLaSemaineCompteLesVecusEtLesPrevus() {
        base.ecrire(Moment("vecu", "Vécu", a(lundi), 30, statut = "done", minutesVecues = 40))
        base.ecrire(Moment("prevu", "Prévu", a(lundi.plusDays(6)), 30))
        base.ecrire(Moment("reporte", "Reporté", a(lundi.plusDays(2)), 30, statut = "skipped"))
        base.ecrire(Moment("avant", "Semaine passée", a(lundi.minusDays(1)), 30, statut = "done", minutesVecues = 50))
        base.ecrire(Moment("apres", "Semaine prochaine", a(lundi.plusDays(7)), 30))
        val etat = AppEtat(contexte)
        // Only the three moments from Monday to Sunday take part; minutes is the 40 lived minutes
        // of the done one, not its planned 30, and last week's 50 are left out.
        assertEquals(Resume(faits = 1, prevus = 2, minutes = 40), etat.resume)
        // The history holds the skipped and done moments, last week's included, newest first:
        // Wednesday, Monday, then the previous Sunday.
        assertEquals(listOf("Reporté", "Vécu", "Semaine passée"), etat.historique.map { it.titre })
    }

    @Test
    fun unMomentEstManqueQuandSaFinEstPasseeSansAvoirCommence() {
        val maintenant = LocalDateTime.now()
        // Started 31 minutes ago with a 30-minute length, it ended one minute ago unstarted; the
        // next one, started 10 minutes ago, is still running.
        assertTrue(Moment("a", "Passé", maintenant.minusMinutes(31), 30).estManque)
        assertFalse(Moment("b", "Pendant", maintenant.minusMinutes(10), 30).estManque)
        assertFalse(Moment("c", "Passé mais vécu", maintenant.minusDays(1), 30, statut = "done").estManque)
        assertFalse(Moment("d", "Passé mais reporté", maintenant.minusDays(1), 30, statut = "skipped").estManque)

        // Le prochain moment est le plus tôt de ceux qui ne sont pas manqués.
        base.ecrire(Moment("a", "Passé", maintenant.minusMinutes(31), 30))
        base.ecrire(Moment("e", "Demain", maintenant.plusDays(1), 30))
        base.ecrire(Moment("b", "Pendant", maintenant.minusMinutes(10), 30))
        // "Passé" is missed and skipped, and "Pendant" starts before "Demain", so it wins even
        // though it is already under way.
        assertEquals("Pendant", AppEtat(contexte).prochain?.titre)
    }

    @Test
    fun laSurpriseRespecteLesFiltresEtEviteCeQuiAEteNotePouce() {
        // Cache-cache (16) est la seule activité dehors de 15 min au plus.
        base.ecrire(Moment("m", "Cache-cache", a(lundi), 15, activiteId = 16, statut = "done", ressenti = 1))
        val etat = AppEtat(contexte)
        assertEquals(16, etat.surprise(dureeMax = 15, lieu = true)?.id)
        // The pick is random, so 30 draws each check the duration and indoor filters and that 16
        // never comes back.
        repeat(30) {
            val a = etat.surprise(dureeMax = 15, lieu = false)!!
            assertTrue(a.duree <= 15 && a.dedans && a.id != 16)
        }
        // No activity fits in 10 minutes, so the pick is null.
        assertNull(etat.surprise(dureeMax = 10))
    }

    @Test
    fun lesPointagesSeComptentDansLaFenetreBornesComprises() {
        val defi = Defi("d", "Lire", "📖", "week", 3)
        val autre = Defi("x", "Jouer", "🎲", "week", 2)
        // Pointages fall on the Sunday before, Monday, Sunday and the next Monday; only the two on
        // the window's bounds count, and the other defi's pointage is ignored.
        for ((i, jour) in listOf(lundi.minusDays(1), lundi, lundi.plusDays(6), lundi.plusDays(7)).withIndex())
            base.ecrire(Pointage("p$i", defi.uuid, jour))
        base.ecrire(Pointage("q", autre.uuid, lundi))
        val etat = AppEtat(contexte)
        assertEquals(listOf(lundi, lundi.plusDays(6)), etat.comptePointages(defi, lundi, lundi.plusDays(6)).map { it.faitLe })
    }
}
