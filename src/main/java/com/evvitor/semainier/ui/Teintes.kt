package com.evvitor.semainier.ui

import androidx.compose.ui.graphics.Color

/**
 * Palette « Crème & Nuit » : fond crème, encre sombre, touches d'ambre et de vert.
 */
object Teintes {
    // ── Fonds & surfaces ─────────────────────────────────────────────────────
    val fond = Color(0xFFFDF6EC)        // fond de page, papier crème
    /**
     * Hex is read as 0xAARRGGBB; the leading FF makes every colour in this palette fully opaque.
     */
    val carte = Color(0xFFFFFFFF)       // surface blanche
    /**
     * nuit repeats this value rather than referring to it, so changing encre leaves nuit
     * unchanged.
     */
    val encre = Color(0xFF292524)       // texte principal
    val encreDouce = Color(0xFF78716C)  // encre atténuée
    val encrePale = Color(0xFFA8A29E)   // encre pâle
    val bordure = Color(0xFFE7E5E4)     // contours

    // ── Minuit (= encre sombre) ──────────────────────────────────────────────
    val nuit = Color(0xFF292524)        // identique à encre
    val nuitProfonde = Color(0xFF1C1917)// encre plus sombre

    // ── Ambre ────────────────────────────────────────────────────────────────
    val ambre = Color(0xFFFCD34D)
    val ambrePale = Color(0xFFFEF3C7)
    val ambreEncre = Color(0xFF92400E)

    // ── Vert ─────────────────────────────────────────────────────────────────
    val vert = Color(0xFF10B981)
    val vertPale = Color(0xFFD1FAE5)
    val vertEncre = Color(0xFF047857)

    // ── Neutre & accent ──────────────────────────────────────────────────────
    val gris = Color(0xFFF5F5F4)        // gris très clair
    val rouge = Color(0xFFBE123C)
}
