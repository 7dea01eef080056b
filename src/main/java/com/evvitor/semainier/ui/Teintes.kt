package com.evvitor.semainier.ui

import androidx.compose.ui.graphics.Color

/**
 * Palette « Crème & Nuit » : fond crème, encre sombre, touches d'ambre et de vert.
 */
object Teintes {
    // ── Fonds & surfaces ─────────────────────────────────────────────────────
    val Fond = Color(0xFFFDF6EC)        // fond de page, papier crème
    /**
     * Hex is read as 0xAARRGGBB; the leading FF makes every colour in this palette fully opaque.
     */
    val Carte = Color(0xFFFFFFFF)       // surface blanche
    /**
     * Nuit repeats this value rather than referring to it, so changing Encre leaves Nuit
     * unchanged.
     */
    val Encre = Color(0xFF292524)       // texte principal
    val EncreDouce = Color(0xFF78716C)  // encre atténuée
    val EncrePale = Color(0xFFA8A29E)   // encre pâle
    val Bordure = Color(0xFFE7E5E4)     // contours

    // ── Minuit (= encre sombre) ──────────────────────────────────────────────
    val Nuit = Color(0xFF292524)        // identique à Encre
    val NuitProfonde = Color(0xFF1C1917)// encre plus sombre

    // ── Ambre ────────────────────────────────────────────────────────────────
    val Ambre = Color(0xFFFCD34D)
    val AmbrePale = Color(0xFFFEF3C7)
    val AmbreEncre = Color(0xFF92400E)

    // ── Vert ─────────────────────────────────────────────────────────────────
    val Vert = Color(0xFF10B981)
    val VertPale = Color(0xFFD1FAE5)
    val VertEncre = Color(0xFF047857)

    // ── Neutre & accent ──────────────────────────────────────────────────────
    val Gris = Color(0xFFF5F5F4)        // gris très clair
    val Rouge = Color(0xFFBE123C)
}
