package com.evvitor.semainier.data

import android.content.Context
import com.evvitor.semainier.BuildConfig

/** Réglages et session, dans les SharedPreferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("semainier", Context.MODE_PRIVATE)

    var rappelsActifs: Boolean
        get() = sp.getBoolean("rappelsActifs", true)
        set(v) = sp.edit().putBoolean("rappelsActifs", v).apply()
    var rappelMinutes: Int
        get() = sp.getInt("rappelMinutes", 15)
        set(v) = sp.edit().putInt("rappelMinutes", v).apply()
    var prenom: String
        get() = sp.getString("prenom", "") ?: ""
        set(v) = sp.edit().putString("prenom", v).apply()
    var familleNom: String
        get() = sp.getString("familleNom", "") ?: ""
        set(v) = sp.edit().putString("familleNom", v).apply()
    var familleCode: String
        get() = sp.getString("familleCode", "") ?: ""
        set(v) = sp.edit().putString("familleCode", v).apply()

    /** Objectif de la famille : moments par semaine. */
    val objectifMoments: Int get() = sp.getInt("objectifMoments", 3)

    /** Date-heure ISO du dernier échange réussi avec le serveur. */
    var derniereSynchro: String?
        get() = sp.getString("derniereSynchro", null)
        set(v) = sp.edit().putString("derniereSynchro", v).apply()

    /** Jeton de session donné par le serveur ; null = personne n'est connecté. */
    var session: String?
        get() = sp.getString("session", null)
        set(v) = sp.edit().putString("session", v).apply()

    /** Adresse du serveur. */
    var serveur: String
        get() = sp.getString("serveur", BuildConfig.SERVEUR) ?: BuildConfig.SERVEUR
        set(v) = sp.edit().putString("serveur", v).apply()
}
