/*
 * Reminder tests that read the AlarmManager and NotificationManager shadows. planifierCrepes books
 * Crêpes two days ahead at 10:00, which must set one alarm 15 minutes before the start and one at
 * the start. The tests check the notification a fired alarm posts, and that deleting the moment or
 * changing or turning off the lead in Paramètres moves or cancels alarms. They also check that
 * moving the start inside the lead keeps only the start alarm.
 */
package com.evvitor.semainier

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class RappelsTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    private val jour = LocalDate.now().plusDays(2)
    /**
     * Epoch milliseconds of 10:00 on jour: the start time every expected alarm is compared
     * against.
     */
    private val debut = millis(LocalDateTime.of(jour, LocalTime.of(10, 0)))
    /**
     * Getters, so each use reads the shadow of the current activity's service.
     */
    private val alarmes get() = shadowOf(regle.activity.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(regle.activity.getSystemService(NotificationManager::class.java))

    private fun planifierCrepes() {
        regle.creerFamille()
        regle.cliquer("+ Ajouter un moment")
        regle.choisirDebut(jour, LocalTime.of(10, 0))
        regle.saisir("Ce qu'on fait", "Crêpes")
        regle.cliquer("Réserver ce moment")
    }

    /**
     * Sorted so comparisons don't depend on the order in which the alarms were set.
     */
    private fun heures() = alarmes.scheduledAlarms.map { it.triggerAtMs }.sorted()

    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun unMomentPoseDeuxRappelsQuiOuvrentLApplication() {
        planifierCrepes()
        assertEquals(listOf(debut - 15 * 60_000L, debut), heures())

        // The earliest alarm is the 15-minute reminder, which matches the text checked below.
        alarmes.fireAlarm(alarmes.scheduledAlarms.minBy { it.triggerAtMs })
        regle.waitForIdle()
        val notif = notifications.allNotifications.single()
        assertEquals("Votre moment famille approche ❤️", notif.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Crêpes · dans 15 minutes, avec la famille", notif.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notif.contentIntent).savedIntent.component!!.className)

        regle.onglet("Accueil")
        regle.cliquer("Modifier")
        regle.cliquer("Supprimer ce moment")
        assertEquals(emptyList<Long>(), heures())
    }

    @Test
    fun lesParametresDeplacentOuCoupentLesRappels() {
        planifierCrepes()
        // The early reminder's intent is kept so it can be replayed once reminders are turned off.
        val rappel = shadowOf(alarmes.scheduledAlarms.minBy { it.triggerAtMs }.operation).savedIntent
        regle.onglet("Famille")
        regle.cliquer("Paramètres")
        regle.cliquer("30 min")
        assertEquals(listOf(debut - 30 * 60_000L, debut), heures())
        regle.cliquer("à l'heure")
        assertEquals(listOf(debut), heures())

        regle.onAllNodesWithText("Autoriser les rappels à l'heure exacte")[0].performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(regle.activity).nextStartedActivity.action)

        regle.cliquer("Non")
        assertEquals(emptyList<Long>(), heures())
        regle.activity.sendBroadcast(rappel)
        regle.waitForIdle()
        // Replaying the old reminder after Non posts nothing.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun unMomentAvanceDansLeDelaiNeGardeQueSonRappelAuDebut() {
        planifierCrepes()
        // Truncated to the minute because the time picker has no seconds. Six minutes ahead falls
        // inside the 15-minute lead: at 9:00:30 the start is 9:06, and its early reminder at 8:51
        // is already past.
        val nouveau = LocalDateTime.now().plusMinutes(6).truncatedTo(ChronoUnit.MINUTES)
        regle.onglet("Accueil")
        regle.cliquer("Modifier")
        regle.choisirDebut(nouveau.toLocalDate(), nouveau.toLocalTime())
        regle.cliquer("Enregistrer")
        assertEquals(listOf(millis(nouveau)), heures())
    }
}
