/*
 * Turns a scheduled alarm broadcast into a notification: it reads the title, subtitle and uuid
 * extras, stops if reminders are switched off, then posts a notification whose tap reopens the
 * main activity.
 */
package com.evvitor.semainier.notif

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvitor.semainier.MainActivity
import com.evvitor.semainier.data.Prefs

/**
 * Reçoit l'alarme et affiche la notification. Ignoré si la famille a coupé les rappels.
 */
class RappelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a title nothing is shown, while a missing subtitle or uuid falls back to an
        // empty string.
        val titre = intent.getStringExtra(Rappels.EXTRA_TITRE) ?: return
        val sousTitre = intent.getStringExtra(Rappels.EXTRA_SOUS_TITRE) ?: ""
        val uuid = intent.getStringExtra(Rappels.EXTRA_UUID) ?: ""

        // Checked when the alarm fires, so alarms already set stay silent once reminders are
        // turned off.
        if (!Prefs(context).rappelsActifs) return

        // The same id is used for the notification and the request code, so the exact-time
        // notification replaces the earlier one for that uuid.
        val id = uuid.hashCode()

        // Toucher la notification ouvre l'application.
        val ouvrir = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(Rappels.EXTRA_UUID, uuid)
        }
        val contenu = PendingIntent.getActivity(
            context, id, ouvrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notif = Notification.Builder(context, Rappels.CANAL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titre)
            .setContentText(sousTitre)
            .setStyle(Notification.BigTextStyle().bigText(sousTitre))
            .setAutoCancel(true)
            .setContentIntent(contenu)
            .build()

        context.getSystemService(NotificationManager::class.java).notify(id, notif)
    }
}
