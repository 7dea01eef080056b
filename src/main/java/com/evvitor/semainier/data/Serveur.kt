package com.evvitor.semainier.data

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Client du serveur de la famille : un POST JSON par appel, à faire hors du fil principal. */
class Serveur(private val adresse: String) {

    /** Le serveur a répondu par un refus ; [code] est son statut HTTP. */
    class Refus(val code: Int) : IOException("HTTP $code")

    fun appeler(chemin: String, corps: JSONObject, jeton: String? = null): JSONObject {
        val cx = URL(adresse.trimEnd('/') + chemin).openConnection() as HttpURLConnection
        try {
            cx.requestMethod = "POST"
            cx.doOutput = true
            cx.connectTimeout = 10_000
            cx.readTimeout = 20_000
            cx.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (jeton != null) cx.setRequestProperty("Authorization", "Bearer $jeton")
            cx.outputStream.use { it.write(corps.toString().toByteArray()) }
            if (cx.responseCode != 200) throw Refus(cx.responseCode)
            return JSONObject(cx.inputStream.bufferedReader().use { it.readText() })
        } finally {
            cx.disconnect()
        }
    }
}
