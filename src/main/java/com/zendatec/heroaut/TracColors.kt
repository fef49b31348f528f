package com.zendatec.heroaut

import androidx.compose.ui.graphics.Color

// ============================================================
// Palette colori
// ============================================================
object TracColors {
    /**
     * Each value is 0xAARRGGBB, so the leading FF keeps every colour fully opaque.
     */
    val Bg       = Color(0xFF0D0D0D)  // sfondo app
    val Panel    = Color(0xFF1A1A1A)  // panel
    val Panel2   = Color(0xFF242424)  // panel-2
    val Line     = Color(0xFF333333)  // line
    /**
     * Near-white text on the near-black Bg and Panel shades keeps contrast high.
     */
    val Txt      = Color(0xFFF2F2F2)
    val TxtDim   = Color(0xFF9A9A9A)  // muted
    val Yellow   = Color(0xFFFFD600)  // gold
    val Ok       = Color(0xFF22C55E)  // green
    val Alarm    = Color(0xFFE03030)  // red
    val Orange   = Color(0xFFFF7A00)  // orange
    val Viola    = Color(0xFF9C5CFF)  // viola
    val Black    = Color(0xFF000000)
}
