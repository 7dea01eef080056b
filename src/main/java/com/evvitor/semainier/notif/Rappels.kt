package com.evvitor.semainier.notif

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.evvitor.semainier.R
import com.evvitor.semainier.data.Base
import com.evvitor.semainier.data.Prefs
import kotlin.math.abs

/**
 * Pose et annule les notifications de rappel pour chaque moment à venir.
 *
 * Deux notifications par moment :
 * - un rappel « doux », [Prefs.rappelMinutes] minutes avant ;
 * - une « invitation au téléphone », au moment exact.
 *
 * Les alarmes exactes (setExactAndAllowWhileIdle) demandent une autorisation sur
 * Android 12+. Si elle est refusée, on retombe sur une notification approximative.
 */
object Rappels {

    const val CANAL = "rappels"

    const val EXTRA_UUID = "uuid"
    const val EXTRA_TITRE = "titre"
    const val EXTRA_SOUS_TITRE = "sous_titre"
    const val EXTRA_AVANT = "avant"

    /** Crée le canal de notification (Android 8+). Sans canal, rien ne s'affiche. */
    fun creerCanal(context: Context) {
        val notif = context.getSystemService(NotificationManager::class.java)
        val canal = NotificationChannel(
            CANAL,
            context.getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = context.getString(R.string.notification_channel_desc) }
        notif.createNotificationChannel(canal)
    }

    /** (Re)pose toutes les notifications, ou les annule si les rappels sont coupés. */
    fun replanifierTout(context: Context) {
        val prefs = Prefs(context)
        val base = Base(context)
        val alarmes = context.getSystemService(AlarmManager::class.java)

        val moments = base.momentsAVenir()
        // When reminders are off, both alarms of every upcoming moment are cancelled instead of
        // set.
        if (!prefs.rappelsActifs) {
            moments.forEach { annuler(context, it.uuid) }
            return
        }

        moments.forEach { moment ->
            val enfants = moment.enfants.size
            val quoi = if (enfants > 0) "$enfants enfant${if (enfants > 1) "s" else ""}" else "la famille"
            val debut = moment.debutEnMillis()

            // Rappel doux, avant le moment.
            val avant = debut - prefs.rappelMinutes * 60_000L
            // Example: a start at 18:00 with 15 minutes gives 17:45. The reminder is skipped if
            // that time has passed or the delay is 0.
            if (avant > System.currentTimeMillis() && prefs.rappelMinutes > 0) {
                poser(
                    context, alarmes, moment.uuid, avant = true, quand = avant,
                    titre = "Votre moment famille approche \u2764\uFE0F",
                    sousTitre = "${moment.titre} · dans ${prefs.rappelMinutes} minutes, avec $quoi"
                )
            }

            // Invitation au téléphone, au moment exact.
            if (debut > System.currentTimeMillis()) {
                poser(
                    context, alarmes, moment.uuid, avant = false, quand = debut,
                    titre = "\uD83D\uDCF5 C'est votre moment.",
                    sousTitre = "Posez le téléphone. On s'occupe du reste."
                )
            }
        }
    }

    private fun poser(
        context: Context,
        alarmes: AlarmManager,
        uuid: String,
        avant: Boolean,
        quand: Long,
        titre: String,
        sousTitre: String
    ) {
        val intent = Intent(context, RappelReceiver::class.java).apply {
            putExtra(EXTRA_UUID, uuid)
            putExtra(EXTRA_TITRE, titre)
            putExtra(EXTRA_SOUS_TITRE, sousTitre)
            putExtra(EXTRA_AVANT, avant)
        }
        // Reusing the same code and intent makes the alarm replace this moment's earlier one of
        // the same kind, so rescheduling never duplicates it.
        val code = code(uuid, avant)
        val pending = PendingIntent.getBroadcast(
            context, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Below Android 12, exact alarms need no permission.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmes.canScheduleExactAlarms()
        if (exact) {
            alarmes.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, pending)
        } else {
            // Repli : notification approximative, dans une fenêtre de 5 minutes.
            alarmes.setWindow(AlarmManager.RTC_WAKEUP, quand, 5 * 60_000L, pending)
        }
    }

    fun annuler(context: Context, uuid: String) {
        val alarmes = context.getSystemService(AlarmManager::class.java)
        for (avant in listOf(true, false)) {
            // PendingIntent matching ignores extras, so a bare intent with the same request code
            // finds the alarm that poser set.
            val pending = PendingIntent.getBroadcast(
                context, code(uuid, avant),
                Intent(context, RappelReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmes.cancel(pending)
        }
    }

    /**
     * Gives each moment two request codes, one per notification, so setting one never replaces the
     * other. Example: a hash of 1234567 gives 469134 for the reminder and 469135 for the on-time
     * alarm.
     */
    private fun code(uuid: String, avant: Boolean): Int =
        (abs(uuid.hashCode()) % 1_000_000) * 2 + (if (avant) 0 else 1)
}
