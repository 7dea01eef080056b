/*
 * Stores the family's data in SQLite, one table per model. Moments, enfants, défis and pointages
 * each carry an aEnvoyer flag. Every local write sets that flag and increments the modifications
 * counter, and each deletion is also recorded in suppressions. changements() turns the flagged
 * rows and the recorded deletions into the JSON sent to the server. remplacer() overwrites every
 * table in one transaction with what the server returns. All reads go through lire(), which maps
 * cursor rows to the model classes.
 */
package com.evvitor.semainier.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Stockage local (SQLite). Chaque écriture locale marque sa ligne « aEnvoyer », et chaque
 * suppression est notée, jusqu'au prochain échange avec le serveur.
 */
class Base(context: Context) : SQLiteOpenHelper(context, "semainier.db", null, 1) {

    /**
     * Dates are stored as ISO text, demarreA as epoch milliseconds, and a moment's enfants as
     * comma-joined uuids.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE moments (uuid TEXT PRIMARY KEY, titre TEXT NOT NULL, debut TEXT NOT NULL, " +
                "dureePrevue INTEGER NOT NULL, lieu TEXT, description TEXT, enfants TEXT NOT NULL, activiteId INTEGER, " +
                "statut TEXT NOT NULL, demarreA INTEGER, minutesVecues INTEGER, ressenti INTEGER, aEnvoyer INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE enfants (uuid TEXT PRIMARY KEY, prenom TEXT NOT NULL, naissance TEXT, avatar TEXT NOT NULL, aEnvoyer INTEGER NOT NULL DEFAULT 0)")
        db.execSQL(
            "CREATE TABLE defis (uuid TEXT PRIMARY KEY, titre TEXT NOT NULL, emoji TEXT NOT NULL, periode TEXT NOT NULL, " +
                "cible INTEGER NOT NULL, archive INTEGER NOT NULL DEFAULT 0, aEnvoyer INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE pointages (uuid TEXT PRIMARY KEY, defiUuid TEXT NOT NULL, faitLe TEXT NOT NULL, aEnvoyer INTEGER NOT NULL DEFAULT 0)")
        // type holds the name of the table the row was deleted from.
        db.execSQL("CREATE TABLE suppressions (type TEXT NOT NULL, uuid TEXT NOT NULL)")
        // Has no uuid and no aEnvoyer. It is only filled by remplacer from the server's data.
        db.execSQL("CREATE TABLE membres (prenom TEXT NOT NULL, email TEXT NOT NULL, role TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) {}

    /** Compte les écritures locales, pour savoir si rien n'a changé pendant un échange. */
    var modifications = 0
        /**
         * Kept in memory only: it starts at 0 each time Base is built. AppEtat only tests it for
         * equality.
         */
        private set

    /**
     * Every moment, in no particular order.
     */
    fun moments() = lire("moments", null) { it.moment() }

    /** Moments prévus dont le début n'est pas encore passé. */
    fun momentsAVenir() =
        lire("moments", "statut = ? AND debut > ?", "planned", LocalDateTime.now().format(FORMAT)) { it.moment() }

    /**
     * The !! operators match the NOT NULL columns. naissance may be null and is parsed only when
     * present.
     */
    fun enfants() = lire("enfants", null) {
        Enfant(it.texte("uuid")!!, it.texte("prenom")!!, it.texte("naissance")?.let(LocalDate::parse), it.texte("avatar")!!)
    }

    /**
     * Archived défis are left out. The archive column is not read, so every Defi returned has
     * archive = false.
     */
    fun defis() = lire("defis", "archive = ?", "0") {
        Defi(it.texte("uuid")!!, it.texte("titre")!!, it.texte("emoji")!!, it.texte("periode")!!, it.entier("cible")!!.toInt())
    }

    fun pointages() = lire("pointages", null) {
        Pointage(it.texte("uuid")!!, it.texte("defiUuid")!!, LocalDate.parse(it.texte("faitLe")))
    }

    fun membres() = lire("membres", null) { Membre(it.texte("prenom")!!, it.texte("email")!!, it.texte("role")!!) }

    /**
     * momentsAVenir compares debut as text with the current time written in this same FORMAT.
     */
    fun ecrire(m: Moment) = ecrire("moments", ContentValues().apply {
        put("uuid", m.uuid); put("titre", m.titre); put("debut", m.debut.format(FORMAT))
        put("dureePrevue", m.dureePrevue); put("lieu", m.lieu); put("description", m.description)
        // Empty pieces are dropped on reading, so an empty list stored as an empty string reads
        // back as an empty list.
        put("enfants", m.enfants.joinToString(",")); put("activiteId", m.activiteId); put("statut", m.statut)
        put("demarreA", m.demarreA?.toEpochMilli()); put("minutesVecues", m.minutesVecues); put("ressenti", m.ressenti)
    })

    fun ecrire(e: Enfant) = ecrire("enfants", ContentValues().apply {
        put("uuid", e.uuid); put("prenom", e.prenom); put("naissance", e.naissance?.toString()); put("avatar", e.avatar)
    })

    fun ecrire(d: Defi) = ecrire("defis", ContentValues().apply {
        put("uuid", d.uuid); put("titre", d.titre); put("emoji", d.emoji); put("periode", d.periode)
        // SQLite has no boolean type, so archive is stored as 0 or 1.
        put("cible", d.cible); put("archive", if (d.archive) 1 else 0)
    })

    fun ecrire(p: Pointage) = ecrire("pointages", ContentValues().apply {
        put("uuid", p.uuid); put("defiUuid", p.defiUuid); put("faitLe", p.faitLe.toString())
    })

    /**
     * Every write marks its row to be sent. Each write, including a repeat of the same row,
     * increments the counter.
     */
    private fun ecrire(table: String, valeurs: ContentValues) {
        valeurs.put("aEnvoyer", 1)
        // CONFLICT_REPLACE swaps in the whole row for the same uuid. Any column not put becomes
        // null or takes its default.
        writableDatabase.insertWithOnConflict(table, null, valeurs, SQLiteDatabase.CONFLICT_REPLACE)
        modifications++
    }

    /** Supprime une ligne et note la suppression pour le serveur. */
    fun supprimer(table: String, uuid: String) {
        // The deletion is recorded even when no row matched the uuid.
        writableDatabase.delete(table, "uuid = ?", arrayOf(uuid))
        writableDatabase.insert("suppressions", null, ContentValues().apply { put("type", table); put("uuid", uuid) })
        modifications++
    }

    /** Ce qui a changé localement depuis le dernier échange, tel que le serveur le reçoit. */
    fun changements() = JSONObject().apply {
        // Only flagged rows are sent, but every recorded deletion is sent.
        for (table in TABLES) put(table, json(table, "aEnvoyer = ?", "1"))
        put("suppressions", json("suppressions", null))
    }

    /** Remplace les données locales par celles de la famille, reçues du serveur. */
    fun remplacer(donnees: JSONObject) {
        // If insertOrThrow fails, setTransactionSuccessful is never reached. endTransaction then
        // rolls back, and the old data stays.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // suppressions and membres are cleared as well. A table whose array is missing from
            // donnees is left empty.
            for (table in TABLES + listOf("suppressions", "membres")) {
                db.delete(table, null, null)
                val lignes = donnees.optJSONArray(table) ?: continue
                // Server rows carry no aEnvoyer key, so the column takes its default of 0 and
                // nothing is flagged for sending.
                for (i in 0 until lignes.length()) db.insertOrThrow(table, null, valeurs(lignes.getJSONObject(i)))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Efface toutes les données de la famille (déconnexion). */
    fun vider() = remplacer(JSONObject())

    /**
     * Each column name becomes a JSON key, except aEnvoyer. SQL NULL becomes JSONObject.NULL,
     * integers become Long, and every other type becomes a string.
     */
    private fun json(table: String, where: String?, vararg args: String) = JSONArray(lire(table, where, *args) { c ->
        JSONObject().apply {
            for (i in 0 until c.columnCount) if (c.getColumnName(i) != "aEnvoyer") put(
                c.getColumnName(i),
                when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    else -> c.getString(i)
                },
            )
        }
    })

    /**
     * The inverse of json(): any number is truncated to a Long, and a boolean becomes 1 or 0,
     * which fits archive.
     */
    private fun valeurs(o: JSONObject) = ContentValues().apply {
        for (cle in o.keys()) when (val v = o.get(cle)) {
            JSONObject.NULL -> putNull(cle)
            is Number -> put(cle, v.toLong())
            is Boolean -> put(cle, if (v) 1 else 0)
            else -> put(cle, v.toString())
        }
    }

    /**
     * The sequence stops at the first row that moveToNext cannot reach. use closes the cursor once
     * the list is built.
     */
    private fun <T> lire(table: String, where: String?, vararg args: String, f: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, where, args, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) f(c) else null }.toList()
        }

    /**
     * Both return null for SQL NULL. getColumnIndexOrThrow fails if the column does not exist.
     */
    private fun Cursor.texte(col: String) = getColumnIndexOrThrow(col).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.entier(col: String) = getColumnIndexOrThrow(col).let { if (isNull(it)) null else getLong(it) }

    private fun Cursor.moment() = Moment(
        texte("uuid")!!, texte("titre")!!, LocalDateTime.parse(texte("debut")), entier("dureePrevue")!!.toInt(),
        texte("lieu"), texte("description"), texte("enfants")!!.split(",").filter { it.isNotEmpty() },
        entier("activiteId")?.toInt(), texte("statut")!!, entier("demarreA")?.let(Instant::ofEpochMilli),
        entier("minutesVecues")?.toInt(), entier("ressenti")?.toInt(),
    )

    private companion object {
        // Lists the four tables that carry aEnvoyer. changements() and remplacer() iterate over
        // them in this order.
        val TABLES = listOf("moments", "enfants", "defis", "pointages")
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    }
}
