/*
 * Holds shared colour constants in one singleton object, so callers refer to TracColors.yellow and
 * the like instead of raw values. Each Color literal is 0xAARRGGBB with alpha FF, so every colour
 * is fully opaque.
 */
package com.zendatec.heroaut

import androidx.compose.ui.graphics.Color

// ============================================================
// Palette colori
// ============================================================
object TracColors {
    val bg       = Color(0xFF0D0D0D)  // sfondo app
    val panel    = Color(0xFF1A1A1A)  // panel
    val panel2   = Color(0xFF242424)  // panel-2
    val line     = Color(0xFF333333)  // line
    /**
     * Main text colour, the lightest of the three text shades txt, txtSoft and txtDim.
     */
    val txt      = Color(0xFFF2F2F2)
    val txtDim   = Color(0xFF9A9A9A)  // muted
    val txtSoft  = Color(0xFFCCCCCC)  // soft
    val yellow   = Color(0xFFFFD600)  // gold
    val ok       = Color(0xFF22C55E)  // green
    val alarm    = Color(0xFFE03030)  // red
    val orange   = Color(0xFFFF7A00)  // orange
    val viola    = Color(0xFF9C5CFF)  // viola
    val black    = Color(0xFF000000)
}
