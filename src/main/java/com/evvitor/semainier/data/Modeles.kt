package com.evvitor.semainier.data

import android.content.Context
import org.json.JSONArray
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId

/** Un moment en famille. statut : "planned", "started", "done" ou "skipped" (reporté). */
data class Moment(
    val uuid: String,
    val titre: String,
    val debut: LocalDateTime,
    val dureePrevue: Int,
    val lieu: String? = null,
    val description: String? = null,
    val enfants: List<String> = emptyList(),
    val activiteId: Int? = null,
    val statut: String = "planned",
    val demarreA: Instant? = null,
    val minutesVecues: Int? = null,
    val ressenti: Int? = null,
) {
    /** Minutes vécues une fois le moment fini, sinon la durée prévue. */
    val minutes get() = minutesVecues ?: dureePrevue
    val estFait get() = statut == "done"
    val estEnCours get() = statut == "started"

    /** Prévu, jamais commencé, et son heure de fin est passée. */
    val estManque get() = statut == "planned" && debut.plusMinutes(dureePrevue.toLong()).isBefore(LocalDateTime.now())

    fun ressentiEmoji(): String? = when (ressenti) {
        3 -> "❤️"
        2 -> "😐"
        1 -> "👎"
        else -> null
    }

    fun debutEnMillis(): Long = debut.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

data class Enfant(val uuid: String, val prenom: String, val naissance: LocalDate? = null, val avatar: String = "🙂") {
    val age: Int? get() = naissance?.let { Period.between(it, LocalDate.now()).years }
}

/** Un défi ; periode "week" ou "month". */
data class Defi(
    val uuid: String,
    val titre: String,
    val emoji: String,
    val periode: String,
    val cible: Int,
    val archive: Boolean = false,
) {
    val estHebdo get() = periode == "week"
    val periodeEtiquette get() = if (estHebdo) "cette semaine" else "ce mois-ci"
}

/** Un pointage : le défi a été fait ce jour-là. */
data class Pointage(val uuid: String, val defiUuid: String, val faitLe: LocalDate)

/** Un parent de la famille ; role "admin" pour celui qui l'a créée. */
data class Membre(val prenom: String, val email: String, val role: String)

/** Bilan d'une semaine : moments vécus, moments prévus, minutes vécues. */
data class Resume(val faits: Int, val prevus: Int, val minutes: Int)

/** Une activité du catalogue (assets/activites.json) ; cout en euros, 0 = gratuit. */
data class Activite(
    val id: Int,
    val nom: String,
    val emoji: String,
    val duree: Int,
    val ageMin: Int,
    val ageMax: Int,
    val dehors: Boolean,
    val dedans: Boolean,
    val cout: Int,
    val categorie: String?,
    val materiel: String?,
    val description: String?,
) {
    val lieuEtiquette get() = when {
        dehors && dedans -> "dedans ou dehors"
        dehors -> "dehors"
        else -> "à la maison"
    }
    val coutEtiquette get() = if (cout == 0) "gratuit" else "$cout €"

    companion object {
        fun catalogue(context: Context): List<Activite> {
            val liste = JSONArray(context.assets.open("activites.json").bufferedReader().use { it.readText() })
            return (0 until liste.length()).map { i ->
                val o = liste.getJSONObject(i)
                Activite(
                    o.getInt("id"), o.getString("nom"), o.getString("emoji"), o.getInt("duree"),
                    o.getInt("ageMin"), o.getInt("ageMax"), o.getBoolean("dehors"), o.getBoolean("dedans"),
                    o.getInt("cout"), o.optString("categorie").ifEmpty { null },
                    o.optString("materiel").ifEmpty { null }, o.optString("description").ifEmpty { null },
                )
            }
        }
    }
}
